package mx.com.evvelor.blueadquira;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import mx.com.evvelor.blueadquira.global.AuthorizeHandler;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.global.ResultHandler;
import mx.com.evvelor.blueadquira.global.TagHandler;
import mx.com.evvelor.blueadquira.global.TerminalIdHandler;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BAPinpad;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.blueadquira.util.NumberUtil;
import mx.com.evvelor.blueadquira.util.StringUtil;
import mx.com.evvelor.blueadquira.util.Tracer;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BTService extends Service {
	@Override
	public void onCreate() 
	{
		Log.d("BTS", "En onCreate");
		super.onCreate();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		Log.i("BTS", "onCreate");
	}

	public void startReceiveThread(){
		Log.i("BTS", "Start receive message thread");
		isreceive = true;
		receivethread = new ReceiveThread();
		receivethread.start();
	}
	
	public void stopReceiveThread(){
		isreceive = false;
	}
	
	class ReceiveThread extends Thread {
		@Override
		public void run(){
			while(isreceive){
				if(btInput != null){
			        	try {
			        		byte[] temp = new byte[2048];
						
						int len = btInput.read(temp);
						if (len <= 0) {
							continue;
						}
				        
				        btBuf = new byte[len];
				        System.arraycopy(temp, 0, btBuf, 0, btBuf.length);		
				        
				        // a frame starts with 0xC0 and ends with 0xC1
				        for (int i = 0; i < btBuf.length; i++) {
				            if(btBuf[i] == (byte)0xC0) {
				                flag = true;
				                tempPackdata =  new Vector<Byte>();
				            }

				            if(flag) {
				                tempPackdata.add(btBuf[i]);
				            }
				            
				            if(btBuf[i] == (byte)0xC1) {
				                flag = false;
				                while (isHandle) {
								}
				                packdata = tempPackdata;
				                isHandle = true;
				                sendMsg(3);
				             }
				        }
				        
			        	} catch (IOException e) {
						
			        		Log.i("BTS", "Se garc\ufffd la conexi\ufffdn");
			        		
			        		isreceive = false;
			        		lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
			        		.putExtra("bbErrorCode", "41")
			        		.putExtra("bbErrorMessage", Global.bambooErrors[40]));
				}
				}
			}
		}
	}

	public ReceiveThread receivethread;
	public byte[] btBuf;
	public final static int STATE_NONE = 0;
	public final static int STATE_LISTEN = 1;
	public final static int STATE_CONNECTING = 2;
	public final static int STATE_CONNECTED = 3;

	public final static int STATE_CONNECTED_FAILED = 4;
	public final static int STATE_CONNECTED_ANALDATA = 5;

	public final static int STATE_CONNECTED_DOSUCCESS = 6;
	public final static int STATE_CONNECTED_SERVER = 7;
	public final static int STATE_CANCEL_POS = 8;
	public final static int STATE_SHOW_CARDINFO = 9;
	public final static int STATE_SHOW_PENDING = 10;
	public final static int STATE_SHOW_PWD = 11;
	public final static int STATE_SHOW_ICCINFO = 12;
	public final static int STATE_SHOW_NACK = 13;
	public final static int STATE_EMV_INIT_SUCCESS = 51;
	public final static int STATE_EMV_TRANSACTION_SUCCESS = 52; 
	public final static int STATE_EMV_GET_TERMINAL_ID = 53;
	public final static int STATE_EMV_GET_FAILED = 50;
	
	private static BluetoothAdapter mBtAdapter;
	public static BluetoothSocket socket;
	private static InputStream btInput = null;
	public static OutputStream MsgWriter;
	 
	private boolean flag = false;
	public static boolean isreceive = false;
	public static Vector<Byte> packdata = new Vector<Byte>(2048);
	private Vector<Byte> tempPackdata = new Vector<Byte>();
	public static volatile boolean isHandle = false;
	
	private static String printerError = "";
	private static int errorCode = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		BTService getService() {
			return BTService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("Service Start===", "Service Start");
		Global.isLanguageChanged = true; 
		Global.language = "es";
		Global.isParamChanged = true;
		Global.isEMVinit = false;
		Global.emvCounter = 1;
		
		lbm = LocalBroadcastManager.getInstance(this);
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBtAdapter != null){
			String macaddress =  intent == null ? null : intent.getStringExtra("macaddress");
			if(macaddress != null && macaddress.length() > 0){
				final BlueToothDevice bdevice = new BlueToothDevice();
				bdevice.setDevicemac(macaddress);
				// socket.connect() blocks for seconds, so it runs off the main thread
				new Thread(new Runnable() {
					public void run() {
						if(connectToDevice(bdevice)){
							startReceiveThread();
						}
					}
				}).start();
			}else{
				startScan();
			}
		}
		return super.onStartCommand(intent, 0, startId);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("333", "ddd");
		stopReceiveThread();
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		Log.i("BTS", "En onDestroy");
		Toast.makeText(BTService.this, R.string.bluetooth_disconnect, Toast.LENGTH_SHORT)
        .show();
		stopReceiveThread();
		Global.btConnected = false;

		if(socket != null){
			try {
				if (mBtAdapter != null) {
					mBtAdapter.cancelDiscovery();
				}
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		super.onDestroy();
	}
	
	
	public void openBluetoothDevice() {
		if (mBtAdapter != null) {
			if (!mBtAdapter.isEnabled()) {
				mBtAdapter.enable();
			}
		}
	}

	public static void sendSocketMsg(byte[] msg) {
		if (socket != null) {
			try {
				MsgWriter.write(msg); 
				MsgWriter.flush();
				String logbuffer = new String();
				for(int i=0; i<msg.length; i++){
					logbuffer = logbuffer + StringUtil.toHexString(msg[i]) + " ";
				}
				Log.i("SendMessageLog==1", logbuffer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public static void saveImage(String dirPath, String fileName, byte[] data)
			throws Exception {
		File dir = new File(dirPath);
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream fos = null;
		if (!file.exists())
			file.createNewFile();
		fos = new FileOutputStream(file);
		fos.write(data);
		fos.flush();
		fos.close();
		Log.e("save", "------------save log success-----------");
	}
	
	
	
	public static void sendSocketMsg(byte[] msg, byte[] msgType) {
		if (socket != null) {
			try {
				String logbuffer = new String();
				for(int i=0; i<msg.length; i++){
					logbuffer = logbuffer + StringUtil.toHexString(msg[i]) + " ";
				}
				Log.i("SendMessageLog==2", logbuffer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	public static void sendSocketMsg(String msg) {
		if (socket != null) {
			try {
				MsgWriter.write(msg.getBytes());
				MsgWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {

				case 3:
					byte[] bufferPack = new byte[packdata.size()];	
					Log.i("packdata.size()", String.valueOf(packdata.size()));
					try {
						for (int i = 0; i < bufferPack.length; i++) {
							bufferPack[i] = packdata.get(i);
						}
					} catch (ArrayIndexOutOfBoundsException ex)
					{
						Log.i("ArrayIndexOutOfBoundsException", ex.getMessage());
					}
					Log.i("received message package data", Tracer.dump(bufferPack, 0, bufferPack.length, true));

					byte[] buffer = PocketPos.FrameUnpack(bufferPack, 0, bufferPack.length);
					if(buffer != null){
						Log.i("receive message buffer", Tracer.dump(buffer, 0, buffer.length, true));

						byte typeFrame;
						byte[] content;

						Log.i("receive buffer[0]", (new Byte(buffer[0])).toString());
						typeFrame = buffer[0];
						
						switch(typeFrame){
							case 72:
								Log.d("MSR", "En FRAME_TOF_MSR");
								content = buffer;
								if (content != null) {
									String trackone = "";
									String tracktwo = "";
									String trackthree = "";
									int offset = 1;
									byte[] tracknumberlength = new byte[4];
									byte tracknumber;
									int tracklength;
				                    Log.i("content length = ", (new Integer(content.length)).toString());
									do{
										if (offset >= content.length - 2) {
											isHandle = false;
											return;
										}
										tracknumber = content[offset];
										if(StringUtil.toHexChar(tracknumber) == '1'){
											trackone = "";
											if (offset + 4 >= content.length) {
												isHandle = false;
												return;
											}
											tracknumberlength[0] = content[offset + 1];
											tracknumberlength[1] = content[offset + 2];
											tracknumberlength[2] = content[offset + 3];
											tracknumberlength[3] = content[offset + 4];
											offset += 5;
											tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
											if (tracklength < 0 || tracklength > content.length - offset) {
												isHandle = false;
												return;
											}
											byte[] trackcontent = new byte[tracklength];
											System.arraycopy(content, offset, trackcontent, 0,
													tracklength);
											try {
												trackone = new String(trackcontent, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											Log.i("track one length=", "" + trackone.length());
											offset += tracklength;
											offset += 1;
										}
										else if(StringUtil.toHexChar(tracknumber) == '2'){
											Log.i("tracknumber = ", StringUtil.toHexString(tracknumber));
											tracktwo = "";
											if (offset + 4 >= content.length) {
												isHandle = false;
												return;
											}
											tracknumberlength[0] = content[offset + 1];
											tracknumberlength[1] = content[offset + 2];
											tracknumberlength[2] = content[offset + 3];
											tracknumberlength[3] = content[offset + 4];
											offset += 5;
											tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
											if (tracklength < 0 || tracklength > content.length - offset) {
												isHandle = false;
												return;
											}
											byte[] trackcontent = new byte[tracklength];
											System.arraycopy(content, offset, trackcontent, 0,
													tracklength);
											try {
												tracktwo = new String(trackcontent, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}

											Log.i("track two length=", "" + tracktwo.length());
											offset += tracklength;
											offset += 1;
										}
										else if(StringUtil.toHexChar(tracknumber) == '3'){
											Log.i("tracknumber = ", StringUtil.toHexString(tracknumber));
											trackthree = "";
											if (offset + 4 >= content.length) {
												isHandle = false;
												return;
											}
											tracknumberlength[0] = content[offset + 1];
											tracknumberlength[1] = content[offset + 2];
											tracknumberlength[2] = content[offset + 3];
											tracknumberlength[3] = content[offset + 4];
											offset += 5;
											tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
											if (tracklength < 0 || tracklength > content.length - offset) {
												isHandle = false;
												return;
											}
											byte[] trackcontent = new byte[tracklength];
											System.arraycopy(content, offset, trackcontent, 0,
													tracklength);

											try {
												trackthree = new String(trackcontent, "utf-8");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											Log.i("track three length=", "" + trackthree.length());
											offset += tracklength;

										} else {
											offset++;
										}
										
										Log.i("offset = ", (new Integer(offset)).toString());
									} while (offset <= content.length - 2);

									if(trackone.length() > 0){
										Global.msrTrack1 = "Track 1" + "\n" + trackone + "\n";
									}else{
										Global.msrTrack1 = "";
									}
									
									if(tracktwo.length() > 0){
										Global.msrTrack2 = "Track 2" + "\n" + tracktwo + "\n";
									}else{
										Global.msrTrack2 = "";
									}
									
									if(trackthree.length() > 0){
										Global.msrTrack3 = "Track 3" + "\n" + trackthree + "\n";
									}else{
										Global.msrTrack3 = "";
									}
									
									Global.cardinfo = "Track 1" + "\n" + trackone + '\n' + '\n' + '\n' 
											+ "Track 2" + "\n" + tracktwo + '\n' + '\n' + '\n' 
											+ "Track 3" + "\n" + trackthree;
									Global.swipedCard = true;
									lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.MSRACTION")
									.putExtra("MSRTracks", trackone + tracktwo + trackthree));
									Log.d("MSR", "Swiped en handler " + Global.swipedCard);
								}
								break;
							case -112:
								Log.d("MSRE", "En handler en switch EMSR");
								content = buffer;
								if (content != null) 
								{
									Global.swipedCard = true;
									if(Global.chooseState == 30)
										Global.printerErrorFlag = false;
									
					        		
					        		MSRE myMSRE = new MSRE(content);
					        		
					        		Log.i("content length = ", (new Integer(content.length)).toString());
					        		lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMSRACTION")
					        		.putExtra("mx.com.evvelor.blueadquira.primitives.MSRE", myMSRE));
					        		
					        		lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
					        		.putExtra("bbErrorCode", "00")
					        		.putExtra("bbErrorMessage", "SWIPE OK"));
									Log.d("MSRE", "Swiped PCI en handler ");
								}
								break;
							case -111:
								String info = StringUtil.toHexString(bufferPack);
								Global.cardinfo = info;
								Global.msrTrack1 = "";
								Global.msrTrack2 = "";
								Global.msrTrack3 = "";
								break;
							case 77:
								Log.d("PIN", "En handler en switch PIN 4D");
								content = buffer;
								if (content != null) {
					        		BAPinpad myPIN = new BAPinpad(content);
					        		
					        		Log.i("content length = ", (new Integer(content.length)).toString());
					        		
					        		
					        		lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.PINACTION")
					        		.putExtra("mx.com.evvelor.blueadquira.primitives.BAPinpad", myPIN));
					        		lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
					        		.putExtra("bbErrorCode", "00")
					        		.putExtra("bbErrorMessage", "PIN OK"));
									Log.d("PIN", "En pinpad");
								}
								break;
							case 69:
								Log.d("EMV", "Global.emvState=" + Global.emvState);
								content = buffer;
								String emvData = new String(content, 1, content.length - 1);
		                        Log.d("EMV", "Content:" + emvData);
		                        if(emvData.charAt(0) == '<'){
			                        Log.i("EMV", emvData);
			                        
			                        switch(Global.emvState){
										case 61:
			        						
											SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					        				ResultHandler resultHandler = new ResultHandler();
					        				
					        				try {
					        					XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
					        					xmlReader.setContentHandler(resultHandler);
					        					xmlReader.parse(new InputSource(new StringReader(emvData)));
					        					
					        					System.out.println(resultHandler);
					        				} catch (Exception e) {
					        					e.printStackTrace();
					        				}
					        				
					        				    if("success".equalsIgnoreCase(resultHandler.getStatus())){
					        				    	
					        					if(Global.isLanguageChanged){
					        						if(Global.language.equalsIgnoreCase("es")){
					        							String emvCommands = "Command=SetLanguage"
						        								+ "&InsertCard=2,2,1,Por favor;4,2,1,Inserte tarjeta;"
						        								+ "&Busy=0,2,1,#TRANS_TYPE#;3,2,1,Procesando;5,2,1,Por favor espere;"
						        								+ "&Amount=0,2,1,#TRANS_TYPE#;3,2,3,Importe:;5,2,1,#AMOUNT#;"
						        								+ "&VerifyPinSuccess=3,2,1,Validacion NIP;5,2,1,Exitosa;"
						        								+ "&VerifyPinFail=3,2,1,Validacion NIP;5,2,1,Fallida;"
						        								+ "&LastEnterPIN=3,2,2,Ult ingreso NIP;"
						        								+ "&ShowPAN=0,2,1,#TRANS_TYPE#;3,2,3,TDX:;6,1,1,#PAN#;"
						        								+ "&InputPin=0,2,1,#TRANS_TYPE#;3,1,3,Ingrese NIP:;5,1,2,#PIN#;";
					        							byte[] emv = emvCommands.getBytes();
					        							byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
					        							BlueToothService.sendSocketMsg(frame);
					        						}
					        						
					        						Global.isLanguageChanged = false;
					        					}else if(Global.isParamChanged){
					        						Global.emvState = 69;
					        						String emvCommands = "Command=UpdateEmvParam"
					        								+ "&TerminalType=22"
					        								+ "&TerminalCapability=e0b0c8"
					        								+ "&AdditionalCapability=F000F0E001"
					        								+ "&TransCurrencyExp=00"
					        								+ "&ReferCurrencyExp=00"
					        								+ "&ReferCurrencyCode=0484"
					        								+ "&CountryCode=0484"
					        								+ "&TransCurrencyCode=0484"
					        								+ "&ForceOnline=0"
					        								+ "&SupportPSESel=1";
					        						Log.d("EMV", "En PARAM CHANGE");
					        						byte[] emv = emvCommands.getBytes();
					        						byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);

					        						BlueToothService.sendSocketMsg(frame);
					        						Global.isParamChanged = false;
					        						Global.isEMVinit = true;
					        					}else{
					        						Global.globalEMV.setTerminalID(Global.terminalId);
					        						
					        						Calendar hoy = Calendar.getInstance();
					        						
					        						String fecha = hoy.get(Calendar.YEAR) +
					        								String.format("%02d", hoy.get(Calendar.MONTH) + 1) +
					        								String.format("%02d", hoy.get(Calendar.DATE));
					        						
					        						String hora = String.format("%02d", hoy.get(Calendar.HOUR_OF_DAY)) +
					        								String.format("%02d", hoy.get(Calendar.MINUTE)) +
					        								String.format("%02d", hoy.get(Calendar.SECOND));

					        						String emvCommands = "Command=Authorize"
					        								+ "&Amount=" + Math.round(Global.globalEMV.getAmount() * 100.0F)
					        								+ "&AmountOther=" + 0
					        								+ "&TransactionType=VENTA"
					        								+ "&ProcessingCode=" + "000000"
					        								+ "&TransactionDate=" + fecha
					        								+ "&TransactionTime=" + hora
					        								+ "&TraceNumber=" + Global.emvCounter++;
					        						Log.d("EMV", "En AUTHORIZE");
					        						Global.emvState = 62;

					        						
					        						byte[] emv = emvCommands.getBytes();
					        						byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
					        						BlueToothService.sendSocketMsg(frame);
					        						
					        						emvCommands = "Command=GetEmvTag?Tag=5F20";

					        						Log.d("EMV", "En GETEMVTAG");
					        						
					        						emv = emvCommands.getBytes();
					        						frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);

					        						BlueToothService.sendSocketMsg(frame);
					        						
			        								emvCommands = "Command=GetEmvTag?Tag=9F53";

					        						Log.d("EMV", "En GETEMVTAG");
					        						
					        						emv = emvCommands.getBytes();
					        						frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);

					        						BlueToothService.sendSocketMsg(frame);
					        					}
					        				}else if("fail"
					        				.equalsIgnoreCase(resultHandler.getStatus())){
					        					String emvErrorCode = resultHandler.getResult();
					        					if("7".equals(emvErrorCode)){
					        						String emvCommands = "Command=UpdateEmvParam"
					        								+ "&TerminalType=22"
					        								+ "&TerminalCapability=e0b0c8"
					        								+ "&AdditionalCapability=F000F0E001"
					        								+ "&TransCurrencyExp=00"
					        								+ "&ReferCurrencyExp=00"
					        								+ "&ReferCurrencyCode=0484"
					        								+ "&CountryCode=0484"
					        								+ "&TransCurrencyCode=0484"
					        								+ "&ForceOnline=1"
					        								+ "&SupportPSESel=1";
					        						Global.emvState = 69;
					        						
					        						byte[] emv = emvCommands.getBytes();
					        						byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);

					        						BTService.sendSocketMsg(frame);
					        					}else if("13".equals(emvErrorCode)){
					        						String emvCommands = "Command=SetPinEntryMode"
					        								+ "&Mode=1"
					        								+ "&Slot=1"
					        								+ "&MinLength=2"
					        								+ "&MaxLength=12"
					        								+ "&Timeout=40";
					        						Global.emvState = 71;
					        						
					        						byte[] emv = emvCommands.getBytes();
					        						byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
					        						
					        						BTService.sendSocketMsg(frame);
					        					}else{
					        						Global.emvErrorCode = emvErrorCode;
					        					}
					        				}
											break;
										case 63:
			        						
					        				SAXParserFactory saxParserFactorygg = SAXParserFactory.newInstance();
					        				ResultHandler resultHandlergg = new ResultHandler();
					        				
					        				try {
					        					XMLReader xmlReader = saxParserFactorygg.newSAXParser().getXMLReader();
					        					xmlReader.setContentHandler(resultHandlergg);
					        					xmlReader.parse(new InputSource(new StringReader(emvData)));
					        					
					        					System.out.println(resultHandlergg);
					        				} catch (Exception e) {
					        					e.printStackTrace();
					        				}
					        				
					        				    if("success".equalsIgnoreCase(resultHandlergg.getStatus())){
					        				    	String emvCommands = "Command=Confirmation"
					        				    			+ "&TerminalID=" + Global.globalEMV.getTerminalID();
					        				    	Log.i("emvCommands", emvCommands);
					        				    	Global.emvState = 64;
					        				    	byte[] emv = emvCommands.getBytes();
					        				    	byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
					        				    	BlueToothService.sendSocketMsg(frame);
					        				}else if("fail"
					        				.equalsIgnoreCase(resultHandlergg.getStatus())){
					        					String emvErrorCode = resultHandlergg.getResult();
					        					String msjerror = "";
					        					if(!"209".equals(emvErrorCode)){
					        						if("206".equals(emvErrorCode)){
					        							msjerror = "Tarjeta Inválida";
					        						}else if("302".equals(emvErrorCode)){
					        							msjerror = "Error al Procesar Pago";
					        						}else{
					        							Global.emvErrorCode = emvErrorCode;
					        							msjerror = "Error de Lectura";
					        						}
					        					}
					        					
					        					lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
					        							.putExtra("bbErrorCode", "" + (200 + Integer.valueOf(emvErrorCode).intValue()))
					        							.putExtra("bbErrorMessage", msjerror));
					        				}
											break;
			                        case 65:
			                        	
				        				SAXParserFactory saxParserFactory2 = SAXParserFactory.newInstance();
				        				TerminalIdHandler terminalIdHandler = new TerminalIdHandler();
				        				
				        				try {
				        					XMLReader xmlReader = saxParserFactory2.newSAXParser().getXMLReader();
				        					xmlReader.setContentHandler(terminalIdHandler);
				        					xmlReader.parse(new InputSource(new StringReader(emvData)));
				        					
				        					System.out.println(terminalIdHandler);
				        				} catch (Exception e) {
				        					e.printStackTrace();
				        				}
				        				
				        				    if("success".equalsIgnoreCase(terminalIdHandler.getStatus())){
			                        	Global.terminalId = terminalIdHandler.getResult();
			                        	String emvCommands = "Command=InitializeTransaction";
			                        	Log.d("EMV", "emvCommands=" + emvCommands);
			                        	Global.emvState = 61;
			                        	
			        					byte[] emv = emvCommands.getBytes();
			    						byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
			    						BlueToothService.sendSocketMsg(frame);
				        				    }else if("fail"
				        				    .equalsIgnoreCase(terminalIdHandler.getStatus())){
				        				    	String emvErrorCode = terminalIdHandler.getResult();
          					        			Global.emvErrorCode = emvErrorCode;
          					        			
					        					String msjerror = "";
					        					if(!"209".equals(emvErrorCode)){
					        						if("206".equals(emvErrorCode)){
					        							msjerror = "Tarjeta Inválida";
					        						}else if("302".equals(emvErrorCode)){
					        							msjerror = "Error al Procesar Pago";
					        						}else{
					        							Global.emvErrorCode = emvErrorCode;
					        							msjerror = "Error de Lectura";
					        						}
					        					}
				        				    	
          					        	        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
          					  			   			    .putExtra("bbErrorCode", "" + (200 + Integer.valueOf(emvErrorCode).intValue()))
          					  			   			    .putExtra("bbErrorMessage", msjerror));
				        				    }
			                        	
			                        	break;
		                        case 69:
		                        case 71:
                                
			        				SAXParserFactory saxParserFactory3 = SAXParserFactory.newInstance();
			        				ResultHandler resultHandlerx = new ResultHandler();
			        				
			        				try {
			        					XMLReader xmlReader = saxParserFactory3.newSAXParser().getXMLReader();
			        					xmlReader.setContentHandler(resultHandlerx);
			        					xmlReader.parse(new InputSource(new StringReader(emvData)));
			        					
			        					System.out.println(resultHandlerx);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        				
			        				    if("success".equalsIgnoreCase(resultHandlerx.getStatus())){
		                        	String emvCommands = "Command=InitializeTransaction";
                                Global.emvState = 61;
                                
			        					byte[] emv = emvCommands.getBytes();
			    						byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
			    						
			    						BlueToothService.sendSocketMsg(frame);
			        				    }else if("fail"
			        				    .equalsIgnoreCase(resultHandlerx.getStatus())){
			        				    	String emvErrorCode = resultHandlerx.getResult();
			        				    	Global.emvErrorCode = emvErrorCode;
			        				    }
                                
                                break;
								
								case 62:
											
			        				SAXParserFactory saxParserFactoryAuth = SAXParserFactory.newInstance();
			        				AuthorizeHandler authorizeHandler = new AuthorizeHandler();
			        				
			        				try {
			        					XMLReader xmlReader = saxParserFactoryAuth.newSAXParser().getXMLReader();
			        					xmlReader.setContentHandler(authorizeHandler);
			        					xmlReader.parse(new InputSource(new StringReader(emvData)));

			        					Log.d("EMV", emvData);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        				
			        				if(authorizeHandler.getResult() != null){
			        					Log.i("TEST",authorizeHandler.getResult());
			        				}
			        				
			        				Global.globalEMV.setEmvStatus(0);
			        				
			        				    if("success".equalsIgnoreCase(authorizeHandler.getStatus())){
			        				    	
			        				    	String onlineFlag = authorizeHandler.getResult();
			        				    	if("Online".equalsIgnoreCase(onlineFlag)){
			        				    		float amount = Float.parseFloat(authorizeHandler.getAmount());
			        				    		String pan = authorizeHandler.getPan();
			        				    		
			        				    		int panLength = pan.length();
			        				    		Log.i("panLength",new Integer(panLength).toString());
			        				    		char[] asteriskChar = new char[panLength - 10];
			        				    		for(int i = 0; i < panLength - 10; i++){
			        				    			asteriskChar[i] = '*';
			        				    		}
			        				    		Log.i("asteriskLength",new Integer(asteriskChar.length).toString());
			        				    		String asterisks = new String(asteriskChar);
			        				    		Log.i("asterisks",asterisks);
			        				    		Log.i("asterisks",new Integer(asterisks.length()).toString());
			        				    		pan = pan.substring(0, 6) + asterisks + pan.substring(panLength - 4);
			        				    		
			        				    		Global.PAN = pan;
			        				    		Log.i("PAN",Global.PAN);
			        				    		Global.amount = amount;
			        				    		Global.transType = authorizeHandler.getTransType();
			        				    		
			        				    		Global.globalEMV.setAutHandler(authorizeHandler);
			        				    		Global.globalEMV.setOnlineAuth(true);
			        				    		
			        				    		Global.emvState = 162;
			        				    	}else if("Offline".equalsIgnoreCase(onlineFlag)){
		        				    			
		        				    			String emvCommands = "Command=Confirmation"
			        				    				+ "&TerminalID=" + Global.globalEMV.getTerminalID();
		        				    			Global.globalEMV.setOnlineAuth(false);
		        				    			Log.i("emvCommands", emvCommands);
			        				    		Global.emvState = 64;
			        							byte[] emv = emvCommands.getBytes();
			        							byte[] frame = PocketPos.FramePack((byte) 69, emv , 0, emv.length);
			        							BlueToothService.sendSocketMsg(frame);
			        				    	}
			        				    }else if("fail"
			        				    .equalsIgnoreCase(authorizeHandler.getStatus())){
			        				    	String emvErrorCode = authorizeHandler.getResult();
          					        			Global.globalEMV.setEmvStatus(Integer.valueOf(emvErrorCode));
			        				    	String msjerror = "";
					        					if(!"209".equals(emvErrorCode)){
					        						if("206".equals(emvErrorCode)){
					        							msjerror = "Tarjeta Inválida";
					        						}else if("302".equals(emvErrorCode)){
					        							msjerror = "Error al Procesar Pago";
					        						}else{
					        							Global.emvErrorCode = emvErrorCode;
					        							msjerror = "Error de Lectura";
					        						}
					        					}
				        				    	
          					        	        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
          					  			   			    .putExtra("bbErrorCode", "" + (200 + Integer.valueOf(emvErrorCode).intValue()))
          					  			   			    .putExtra("bbErrorMessage", msjerror));
			        				    }
									
									break;
								
								case 64:
									
			        				SAXParserFactory saxParserFactoryCO = SAXParserFactory.newInstance();
			        				ResultHandler resultCOHandler = new ResultHandler();
			        				
			        				try {
			        					XMLReader xmlReader = saxParserFactoryCO.newSAXParser().getXMLReader();
			        					xmlReader.setContentHandler(resultCOHandler);
			        					xmlReader.parse(new InputSource(new StringReader(emvData)));
			        					
			        					System.out.println(resultCOHandler);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        				
        			        	    if("success".equalsIgnoreCase(resultCOHandler.getStatus())){
        			        	    	Global.globalEMV.setConfirmationStatus("OK");
        			        	    }else if("fail"
        	        				    .equalsIgnoreCase(resultCOHandler.getStatus())){
        	        				    	Global.emvErrorCode = resultCOHandler.getResult();
        	        				    	Global.globalEMV.setConfirmationStatus("BAD");
        	        				    	lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
        	        				    			.putExtra("bbErrorCode", "" + (200 + Integer.valueOf(Global.emvErrorCode).intValue()))
        	        				    			.putExtra("bbErrorMessage", "Error al confirmar transacción en el CHIP"));
        	        				    }
        			        	    
        			        	    Global.confirmedEMV = true;
        			        	    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVCONFIRMATION")
        			        	    .putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
        			        	    
        			        	    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
        			        	    .putExtra("bbErrorCode", "00")
        			        	    .putExtra("bbErrorMessage", "EMV OK"));
        			        	    Log.d("EMVC", "FIN DE LA TRANSACCION");
									
									break;
								
								case 66:
			        				SAXParserFactory saxParserFactoryCL = SAXParserFactory.newInstance();
			        				ResultHandler resultCLHandler = new ResultHandler();
			        				
			        				try {
			        					XMLReader xmlReader = saxParserFactoryCL.newSAXParser().getXMLReader();
			        					xmlReader.setContentHandler(resultCLHandler);
			        					xmlReader.parse(new InputSource(new StringReader(emvData)));
			        					
			        					System.out.println(resultCLHandler);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        				
        			        	    if("success".equalsIgnoreCase(resultCLHandler.getStatus())){
        			        	    	Global.isLanguageChanged = false;
        			        	    }
									
									break;
								
								
								case 162: 
			        				SAXParserFactory saxParserFactoryTAG = SAXParserFactory.newInstance();
			        				TagHandler tagHandler = new TagHandler();
			        				
			        				try {
			        					XMLReader xmlReader = saxParserFactoryTAG.newSAXParser().getXMLReader();
			        					xmlReader.setContentHandler(tagHandler);
			        					xmlReader.parse(new InputSource(new StringReader(emvData)));
			        					
			        					System.out.println(tagHandler);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        				
        			        	    if("success".equalsIgnoreCase(tagHandler.getStatus())){
        			        	    	Global.globalEMV.setCardholderName(tagHandler.getTLV());
        			        	    	
        			        	    }else if("fail"
        	        				    .equalsIgnoreCase(tagHandler.getStatus())){
        	        				    	String emvErrorCode = tagHandler.getResult();
        	        				    	Global.emvErrorCode = emvErrorCode;
        	        				    }
        			        	    	
        			        	    Global.emvState = 262;
								
									break;
								
								case 262:
			        				SAXParserFactory saxParserFactoryTAG_Extra = SAXParserFactory.newInstance();
			        				TagHandler tagHandlerExtra1 = new TagHandler();
			        				
			        				try {
			        					XMLReader xmlReader = saxParserFactoryTAG_Extra.newSAXParser().getXMLReader();
			        					xmlReader.setContentHandler(tagHandlerExtra1);
			        					xmlReader.parse(new InputSource(new StringReader(emvData)));
			        					
			        					System.out.println(tagHandlerExtra1);
			        				} catch (Exception e) {
			        					e.printStackTrace();
			        				}
			        				
        			        	    if("success".equalsIgnoreCase(tagHandlerExtra1.getStatus())){
        			        	    	Global.globalEMV.setTagExtra1(tagHandlerExtra1.getTLV());
        			        	    	
        			        	    }else if("fail"
        	        				    .equalsIgnoreCase(tagHandlerExtra1.getStatus())){
        	        				    	Global.globalEMV.setTagExtra1("");
        	        				    	String emvErrorCode = tagHandlerExtra1.getResult();
        	        				    	Global.emvErrorCode = emvErrorCode;
        	        				    }
        			        	    
        			        	    Global.insertedCard = true;
        			        	    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVACTION")
        			        		.putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
									
									Global.emvState = 63;
                                
                                break;
	        						
	        					default:
	        						break;
			                        }
		                        }else if(emvData.charAt(0) == 'C'){
		                        	switch(Global.emvState){
		                        		case 62:
		                        			if(!"Command=Notify&Status=01".equalsIgnoreCase(emvData)){
		                        				"Command=Notify&Status=02".equalsIgnoreCase(emvData);
		                        			}
		                        			break;
		                        		default:
		                        			break;
		                        	}
		                        }
		                        break;
							case 3:
								if(Global.chooseState == 20)
									Global.printerErrorFlag = false;
								Log.d("BTS", "Enviando mensaje de impresion OK");
								lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
								.putExtra("bbErrorCode", "00")
								.putExtra("bbErrorMessage", "PRINT OK"));
								break;
							case 4:
								if (Global.printBmpFlag && printBmpResponseListner != null) {
									printBmpResponseListner.onResponse();
								}
								if (Global.printBarcodeFlag && barcodePrintingResponseListner != null) {
									barcodePrintingResponseListner.onResponse();
								}
								if (Global.iccDisplay) {
									Global.iccDisplay = false;

									int timeoutICC = 30;
									String openSlot = "\u00011" + timeoutICC;
									Log.i("openSlot",openSlot);
									byte [] contentOpenSlot = openSlot.getBytes();
									
									byte[] commandOpenSlot = PocketPos.FramePack((byte) 78, contentOpenSlot, 0, contentOpenSlot.length);
													
									BlueToothService.sendSocketMsg(commandOpenSlot);
									Global.iccFlag = true;
								}
								
								if(Global.msrDisplay){
									Global.msrDisplay = false;

									int timeoutMSR = 30;
									content = String.valueOf(timeoutMSR).getBytes();
								    byte data[] = new byte[content.length + 3];
								    System.arraycopy(content,0,data,0,content.length);

									byte[] commandMSR = PocketPos.FramePack((byte) 72, content, 0, content.length);

													
									BlueToothService.sendSocketMsg(commandMSR);
									Log.d("MSR", "Mando comando de MSR NO PCI");
								}
								
								if(Global.emsrDisplay){
									Global.chooseState = 30;
									Global.emsrDisplay = false;
									MSRE myMSRE = new MSRE();
									
									myMSRE.setTimeout(30);
									myMSRE.setKeySlotID((byte) 8);
									myMSRE.setTrackSeparationFlag((byte) 0x00);
									byte[] commandMSRE = myMSRE.createMSRECommand();

									BlueToothService.sendSocketMsg(commandMSRE);
								}
								
								break;
							case 6:
								if (Global.iccFlag) {
									Global.iccFlag = false;
									if(iccResponseListner != null){
										iccResponseListner.onResponse();
									}
									break;
								}
								if (Global.piccFlag) {
									Global.piccFlag = false;
									if(piccResponseListner != null){
										piccResponseListner.onResponse();
									}
								}
								break;
							case 64:
								if(piccResponseListner != null){
									piccResponseListner.onResponse(buffer);
								}
								break;
							case 78:
								String data = "";
								if (buffer[1] == 49) {
									data = data + "Slot: ";
								}
								int dataContentSize = buffer.length - 2;
								byte[] dataContent = new byte[dataContentSize];
								System.arraycopy(buffer, 2, dataContent, 0, dataContentSize);
								Log.i("receive message dataContent", Tracer.dump(dataContent, 0, dataContent.length, true));
								data = data + StringUtil.toHexString(dataContent);
								Log.i("data content=", data);
								Global.slot1 = data;
								if(iccResponseListner != null){
									iccResponseListner.onResponse(dataContent);
								}
								break;
							case 21:
								errorCode = 0;
								switch (Global.chooseState) {
									case 20:
										Global.printerErrorFlag = true;
										BlueToothService.sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
										break;
									case 30:
										Global.printerErrorFlag = true;
										BlueToothService.sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
										break;
									default:
										break;
								}
								// continues into the printer error handling
							case 67:
								
								if(Global.printerErrorFlag && (buffer.length > 1)){
									
									if(	(buffer[1] != 0)){
										if(buffer[1] != (byte) 0xF3){
											printerError = "" + buffer[1];
											errorCode = buffer[1];
											if(errorCode < 1)
												errorCode = Math.abs(errorCode) - 77;
										}
										BlueToothService.sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));

										
									}else{
										if(errorCode == 0){
											errorCode = 40;
										}
										lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
										.putExtra("bbErrorCode", printerError)
										.putExtra("bbErrorMessage", Global.bambooErrors[errorCode - 1]));
										Log.d("BTS", "Error: " + errorCode + " Msg: " + Global.bambooErrors[errorCode - 1]);
									}
								}
								
								break;
							default:
								break;
						}
						}
					break;
				default:
					break;
				}
			}
			isHandle = false;
			super.handleMessage(msg);
		}
	};
	
	static LocalBroadcastManager lbm;
	
	public void startScan(){
		
		if (contentlist != null){
			contentlist.clear();
		}
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		openBluetoothDevice();
		
		
		doDiscovery();
		
		
	}
	
	@SuppressWarnings("static-access")
	public void doDiscovery() {

		
		IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); 
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);     
        registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		mBtAdapter.startDiscovery();
	}

    @SuppressWarnings("unused")
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

        	Toast.makeText(BTService.this, R.string.bluetooth_scanning, Toast.LENGTH_SHORT).show();         
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device =  (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                BlueToothDevice bdevice = new BlueToothDevice();
                if(device.getName() != null)
                	bdevice.setDevicename(device.getName());
                if(device.getAddress() != null)
                	bdevice.setDevicemac(device.getAddress());
                
                
                if(contentlist != null){
                	contentlist.add(bdevice);
                	Log.d("BTS", "Nombre:" + device.getName());
                }
                
                
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
            	sendMsg(1);
            	Log.d("BTS", "Fin del scan " + contentlist.size());
            }
        }
    };
    
    public static List<BlueToothDevice> contentlist = new ArrayList<BlueToothDevice>();    
    
	/** Shows a toast from any thread: connectToDevice runs off the main thread. */
	private void toast(final int text) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(BTService.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean connectToDevice(BlueToothDevice device){
		
		
		try {     
		     String address = device.getDevicemac().trim();
		     BluetoothDevice btDev = mBtAdapter.getRemoteDevice(address);     
		      
		     socket = btDev.createRfcommSocketToServiceRecord(UUID
		       .fromString(SPP_UUID));     
		     socket.connect();
		  
		    if (socket != null) {     
		    	toast(R.string.bluetooth_connect_success);
				Global.btConnected = true;
		    btInput = socket.getInputStream();
		    MsgWriter = socket.getOutputStream();
		    return true;
		    } else {      
		    	Global.btConnected = false;
				return false;          	     
		    }     
		  } catch (IOException e) {     
		   
		   toast(R.string.bluetooth_connect_failed);
			try {
				if (mBtAdapter != null) {
					mBtAdapter.cancelDiscovery();
				}
				if(socket != null){
					socket.close();
					socket = null;
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		   
		   e.printStackTrace();    
		   
		   
		   return false;
		   }    
		
	}
	
	public static boolean connectToDevice(String mac){
		
		
		try {     
			BluetoothDevice btDev = mBtAdapter.getRemoteDevice(mac);     
			      
		     socket = btDev.createRfcommSocketToServiceRecord(UUID
		       .fromString(SPP_UUID));     
		     socket.connect();
		  
		    if (socket != null) {       
		    btInput = socket.getInputStream();
		    MsgWriter = socket.getOutputStream();
		    return true;
		    } else {              	     
		    	return false;
		    }     
		  } catch (IOException e) {     
			   
			try {
				if (mBtAdapter != null) {
					mBtAdapter.cancelDiscovery();
				}
				if(socket != null){
					socket.close();
					socket = null;
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		   return false;
		   }    
		
	}
	

	
	public final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
	
	public void closeDiscovery(){
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
			unregisterReceiver(mReceiver);
			
		}
		Toast.makeText(this, R.string.bluetooth_stop_scanning,
				Toast.LENGTH_SHORT).show();
	}

	public interface ResponseListner {
		public void onResponse();
	}

	public static PrintBmpResponseListner printBmpResponseListner;
	public static IccResponseListner iccResponseListner;
	public static BarcodePrintingResponseListner barcodePrintingResponseListner;
	public static PinResponseListner pinResponseListner;
	public static PiccResponseListner piccResponseListner;
	public static void setOnPrintBmpResponseListner(PrintBmpResponseListner printBmpResponseListner){
		BTService.printBmpResponseListner = printBmpResponseListner;
	}
	public static void setOnIccResponseListner(IccResponseListner iccResponseListner){
		BTService.iccResponseListner = iccResponseListner;
	}
	
	
	public static void setOnBarcodePrintingResponseListner(BarcodePrintingResponseListner barcodePrintingResponseListner){
		BTService.barcodePrintingResponseListner = barcodePrintingResponseListner;
	}
	
	public static void setOnPinResponseListner(PinResponseListner pinResponseListner){
		BTService.pinResponseListner = pinResponseListner;
	}
	
	public static void setOnPiccResponseListner(PiccResponseListner piccResponseListner){
		BTService.piccResponseListner = piccResponseListner;
	}
	
	public interface PrintBmpResponseListner extends ResponseListner{
		
	}
	
	public interface BarcodePrintingResponseListner extends ResponseListner{
		
	}
	
	public interface IccResponseListner extends ResponseListner{
		public void onResponse(byte[] iccData);
	}
	
	public interface PinResponseListner extends ResponseListner{
		public void onResponse(byte[] pin);
	}
	
	public interface PiccResponseListner extends ResponseListner{
		public void onResponse(byte[] icc);
	}

}
