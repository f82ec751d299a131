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

public class BlueToothService extends Service {

    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public byte[] btBuf;
    private static BluetoothAdapter mBtAdapter;
    public static BluetoothSocket socket;
    public static OutputStream MsgWriter;
    public static boolean isreceive = false;
    // shared between the receive thread and the handler, which busy-waits on it
    public static volatile boolean isHandle = false;
    private static String printerError = "";
    private static int errorCode = 0;
    private static InputStream btInput = null;
    private boolean flag = false;

    private Vector<Byte> tempPackdata = new Vector<Byte>();
    public static List<BlueToothDevice> contentlist = new ArrayList<>();
    public static Vector<Byte> packdata = new Vector<Byte>(2048);
    public ReceiveThread receivethread;

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECTED_FAILED = 4;
    public static final int STATE_CONNECTED_ANALDATA = 5;
    public static final int STATE_CONNECTED_DOSUCCESS = 6;
    public static final int STATE_CONNECTED_SERVER = 7;
    public static final int STATE_CANCEL_POS = 8;
    public static final int STATE_SHOW_CARDINFO = 9;
    public static final int STATE_SHOW_PENDING = 10;
    public static final int STATE_SHOW_PWD = 11;
    public static final int STATE_SHOW_ICCINFO = 12;
    public static final int STATE_SHOW_NACK = 13;
    public static final int STATE_EMV_INIT_SUCCESS = 51;
    public static final int STATE_EMV_TRANSACTION_SUCCESS = 52;
    public static final int STATE_EMV_GET_TERMINAL_ID = 53;
    public static final int STATE_EMV_GET_FAILED = 50;

    @Override
    public void onCreate() {
        Log.d("BTS","En onCreate");
        super.onCreate();
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i("BTS", "onCreate");
    }

    public void startReceiveThread() {
        Log.i("BTS", "Start receive message thread");
        isreceive = true;
        receivethread = new ReceiveThread();
        receivethread.start();
    }

    public void stopReceiveThread() {
        isreceive = false;
    }

    @Override
    public void onDestroy() {
        Log.i("BTS", "En onDestroy");
        Toast.makeText(this, "Disconnect", Toast.LENGTH_SHORT).show();
        stopReceiveThread();
        Global.btConnected = false;
        if (socket != null) {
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
        if (mBtAdapter != null) {
            String macaddress = intent.getStringExtra("macaddress");
            if (macaddress != null && macaddress.length() > 0) {
                BlueToothDevice bdevice = new BlueToothDevice();
                bdevice.setDevicemac(macaddress);
                if (connectToDevice(bdevice)) {
                    startReceiveThread();
                }
            } else {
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

    public class LocalBinder extends Binder {

        BlueToothService getService() {
            return BlueToothService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void openBluetoothDevice() {
        if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
            mBtAdapter.enable();
        }
    }

    public static void sendSocketMsg(byte[] msg) {
        if (socket != null) {
            try {
                MsgWriter.write(msg);
                MsgWriter.flush();
                String logbuffer = new String();
                for (int i = 0; i < msg.length; i++) {
                    logbuffer += StringUtil.toHexString(msg[i]) + " ";
                }
                Log.i("SendMessageLog==1", logbuffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveImage(String dirPath, String fileName, byte[] data) throws Exception {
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
                for (int i = 0; i < msg.length; i++) {
                    logbuffer += StringUtil.toHexString(msg[i]) + " ";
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

    public boolean connectToDevice(BlueToothDevice device) {
        try {
            String address = device.getDevicemac().trim();
            BluetoothDevice btDev = mBtAdapter.getRemoteDevice(address);
            socket = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
            socket.connect();
            if (socket == null) {
                return false;
            }
            Toast.makeText(this, "Conexi\u00f3n OK", Toast.LENGTH_SHORT).show();
            Global.btConnected = true;
            btInput = socket.getInputStream();
            MsgWriter = socket.getOutputStream();
        } catch (IOException e) {
            Toast.makeText(this, "Falla en conexi\u00f3n", Toast.LENGTH_SHORT).show();
            Intent returnIntent = new Intent("mx.com.evvelor.mpm2.SelectService.BLUE_FAIL");
            sendBroadcast(returnIntent);
            try {
                if (mBtAdapter != null) {
                    mBtAdapter.cancelDiscovery();
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean connectToDevice(String mac) {
        try {
            BluetoothDevice btDev = mBtAdapter.getRemoteDevice(mac);
            socket = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
            socket.connect();
            if (socket == null) {
                return false;
            }
            btInput = socket.getInputStream();
            MsgWriter = socket.getOutputStream();
        } catch (IOException e) {
            try {
                if (mBtAdapter != null) {
                    mBtAdapter.cancelDiscovery();
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            return false;
        }
        return true;
    }

    public void closeDiscovery() {
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
            unregisterReceiver(mReceiver);
        }
        Toast.makeText(this, "Stop scanning", Toast.LENGTH_SHORT).show();
    }

    public void startScan() {
        if (contentlist != null) {
            contentlist.clear();
        }
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        openBluetoothDevice();
        doDiscovery();
    }

    public void doDiscovery() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(BlueToothService.this, "Scanning(&#8230;)", Toast.LENGTH_SHORT).show();
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BlueToothDevice bdevice = new BlueToothDevice();
                if (device.getName() != null) {
                    bdevice.setDevicename(device.getName());
                }
                if (device.getAddress() != null) {
                    bdevice.setDevicemac(device.getAddress());
                }
                if (contentlist != null) {
                    contentlist.add(bdevice);
                    Log.d("BTS", "Nombre:" + device.getName());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                sendMsg(1);
                Log.d("BTS", "Fin del scan " + contentlist.size());
            }
        }

    };

    static LocalBroadcastManager lbm;

    private static Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 3:
                        int size = packdata.size();
                        byte[] bufferPack = null;
                        bufferPack = new byte[size];

                        Log.i("packdata.size()", packdata.size() + "");
                        try {
                            for (int k = 0; k < size; k++) {
                                bufferPack[k] = packdata.get(k);
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Log.i("ArrayIndexOutOfBoundsException", e.getMessage());
                        }
                        Log.i("received message package data", Tracer.dump(bufferPack, 0, bufferPack.length, true));
                        byte[] buffer = null;
                        buffer = PocketPos.FrameUnpack(bufferPack, 0, bufferPack.length);
                        if (buffer != null) {
                            Log.i("receive message buffer", Tracer.dump(buffer, 0, buffer.length, true));
                            Log.i("receive buffer[0]", String.valueOf(buffer[0]));
                            byte typeFrame = buffer[0];
                            switch (typeFrame) {
                                case -111:
                                    String info = StringUtil.toHexString(bufferPack);
                                    Global.cardinfo = info;
                                    Global.msrTrack1 = "";
                                    Global.msrTrack2 = "";
                                    Global.msrTrack3 = "";
                                    break;
                                case -112:
                                    byte[] emsrContent = buffer;
                                    Log.d("MSRE", "En handler en switch EMSR");
                                    if (emsrContent != null) {
                                        Global.swipedCard = true;
                                        if (Global.chooseState == 30) {
                                            Global.printerErrorFlag = false;
                                        }
                                        MSRE myMSRE = new MSRE(emsrContent);
                                        Log.i("content length = ", String.valueOf(emsrContent.length));
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMSRACTION").putExtra("mx.com.evvelor.blueadquira.primitives.MSRE", myMSRE));
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                .putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "SWIPE OK"));
                                        Log.d("MSRE", "Swiped PCI en handler ");
                                    }
                                    break;
                                case 72:
                                    Log.d("MSR", "En FRAME_TOF_MSR");
                                    byte[] content = buffer;
                                    if (content == null) {
                                        break;
                                    }
                                    String trackone = "";
                                    String tracktwo = "";
                                    String trackthree = "";
                                    int offset = 1;
                                    byte tracknumber;
                                    byte[] tracknumberlength = new byte[4];

                                    Log.i("content length = ", String.valueOf(content.length));
                                    byte[] trackcontent = null;
                                    do {
                                        if (offset >= (content.length - 2)) {
                                            return;
                                        }
                                        tracknumber = content[offset];
                                        if (StringUtil.toHexChar(tracknumber) == '1') {
                                            trackone = "";
                                            if (offset + 4 >= content.length) {
                                                isHandle = false;
                                                return;
                                            }
                                            tracknumberlength[0] = content[offset + 1];
                                            tracknumberlength[1] = content[offset + 2];
                                            tracknumberlength[2] = content[offset + 3];
                                            tracknumberlength[3] = content[offset + 4];
                                            offset = offset + 4;
                                            int tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
                                            if (tracklength < 0 || tracklength > content.length - offset) {
                                                isHandle = false;
                                                return;
                                            }
                                            trackcontent = new byte[tracklength];

                                            System.arraycopy(content, offset, trackcontent, 0, tracklength);
                                            try {
                                                trackone = new String(trackcontent, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            Log.i("track one content=", trackone);
                                            offset = offset + tracklength;
                                            offset = offset + 1;
                                        }
                                        if (StringUtil.toHexChar(tracknumber) == '2') {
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
                                            offset = offset + 4;
                                            int tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
                                            if (tracklength < 0 || tracklength > content.length - offset) {
                                                isHandle = false;
                                                return;
                                            }
                                            trackcontent = new byte[tracklength];

                                            System.arraycopy(content, offset, trackcontent, 0, tracklength);
                                            try {
                                                tracktwo = new String(trackcontent, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            Log.i("track two content=", tracktwo);
                                            offset = offset + tracklength;
                                            offset = offset + 1;
                                        }
                                        if (StringUtil.toHexChar(tracknumber) == '3') {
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
                                            offset = offset + 4;
                                            int tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
                                            if (tracklength < 0 || tracklength > content.length - offset) {
                                                isHandle = false;
                                                return;
                                            }
                                            trackcontent = new byte[tracklength];

                                            System.arraycopy(content, offset, trackcontent, 0, tracklength);
                                            try {
                                                trackthree = new String(trackcontent, "utf-8");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            Log.i("track three content=", trackthree);
                                            offset = offset + tracklength;
                                        }
                                        Log.i("offset = ", String.valueOf(offset));
                                    } while (offset <= (content.length - 2));
                                    if (trackone.length() > 0) {
                                        Global.msrTrack1 = "Track 1\n" + trackone + "\n";
                                    } else {
                                        Global.msrTrack1 = "";
                                    }
                                    if (tracktwo.length() > 0) {
                                        Global.msrTrack2 = "Track 2\n" + tracktwo + "\n";
                                    } else {
                                        Global.msrTrack2 = "";
                                    }
                                    if (trackthree.length() > 0) {
                                        Global.msrTrack3 = "Track 3\n" + trackthree + "\n";
                                    } else {
                                        Global.msrTrack3 = "";
                                    }
                                    Global.cardinfo = "Track 1\n" + trackone + "\n\n\n" + "Track 2" + "\n" + tracktwo + "\n\n\n" + "Track 3" + "\n" + trackthree;
                                    Global.swipedCard = true;
                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.MSRACTION").putExtra("MSRTracks", trackone + tracktwo + trackthree));
                                    Log.d("MSR", "Swiped en handler " + Global.swipedCard);

                                    break;
                                case 67:
                                    break;
                                case 77:
                                    byte[] contentPin = buffer;
                                    Log.d("PIN", "En handler en switch PIN 4D");
                                    if (contentPin != null) {
                                        BAPinpad myPIN = new BAPinpad(contentPin);
                                        Log.i("content length = ", String.valueOf(contentPin.length));
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.PINACTION").putExtra("mx.com.evvelor.blueadquira.primitives.BAPinpad", myPIN));
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                .putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "PIN OK"));
                                        Log.d("PIN", "En pinpad");
                                    }
                                    break;
                                case 69:
                                    Log.d("EMV", "Global.emvState=" + Global.emvState);
                                    byte[] emvContent = buffer;
                                    String emvXml = new String(emvContent, 1, emvContent.length - 1);
                                    Log.d("EMV", "Content:" + emvXml);
                                    if (emvXml.charAt(0) == '<') {
                                        Log.i("EMV", emvXml);
                                        switch (Global.emvState) {
                                            case 61:
                                                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                                                ResultHandler resultHandler = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(resultHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    if (Global.isLanguageChanged) {
                                                        if (Global.language.equalsIgnoreCase("es")) {
                                                            String emvCommands = "Command=SetLanguage&InsertCard=2,2,1,Por favor;4,2,1,Inserte tarjeta;&Busy=0,2,1,#TRANS_TYPE#;3,2,1,Procesando;5,2,1,Por favor espere;&Amount=0,2,1,#TRANS_TYPE#;3,2,3,Importe:;5,2,1,#AMOUNT#;&VerifyPinSuccess=3,2,1,Validacion NIP;5,2,1,Exitosa;&VerifyPinFail=3,2,1,Validacion NIP;5,2,1,Fallida;&LastEnterPIN=3,2,2,Ult ingreso NIP;&ShowPAN=0,2,1,#TRANS_TYPE#;3,2,3,TDX:;6,1,1,#PAN#;&InputPin=0,2,1,#TRANS_TYPE#;3,1,3,Ingrese NIP:;5,1,2,#PIN#;";
                                                            byte[] EMV = emvCommands.getBytes();
                                                            byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                            sendSocketMsg(commandcancel);
                                                        }
                                                        Global.isLanguageChanged = false;
                                                    } else if (Global.isParamChanged) {
                                                        Global.emvState = 69;
                                                        String emvCommands = "Command=UpdateEmvParam&TerminalType=22&TerminalCapability=e0b0c8&AdditionalCapability=F000F0E001&TransCurrencyExp=00&ReferCurrencyExp=00&ReferCurrencyCode=0484&CountryCode=0484&TransCurrencyCode=0484&ForceOnline=0&SupportPSESel=1";
                                                        Log.d("EMV", "En PARAM CHANGE");
                                                        byte[] EMV = emvCommands.getBytes();
                                                        byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                        BlueToothService.sendSocketMsg(commandcancel);
                                                        Global.isParamChanged = false;
                                                        Global.isEMVinit = true;

                                                    } else {
                                                        Global.globalEMV.setTerminalID(Global.terminalId);

                                                        Calendar hoy = Calendar.getInstance();
                                                        String fecha = ("" + hoy.get(Calendar.YEAR)) +
                                                                String.format("%02d", hoy.get(Calendar.MONTH) + 1) +
                                                                String.format("%02d", hoy.get(Calendar.DAY_OF_MONTH));
                                                        String hora = String.format("%02d", hoy.get(Calendar.HOUR)) +
                                                                String.format("%02d", hoy.get(Calendar.MINUTE)) +
                                                                String.format("%02d", hoy.get(Calendar.SECOND));

                                                        String emvCommands = "Command=Authorize&Amount=" + String.valueOf(Global.globalEMV.getAmount() * 100.0F) + "&AmountOther=0&TransactionType=VENTA&ProcessingCode=000000&TransactionDate=" + fecha + "&TransactionTime=" + hora + "&TraceNumber=" + Global.emvCounter++ + "&KeyScheme=0&KeyIndex=8&Algorithm=1";
                                                        Log.d("EMV", "En AUTHORIZE");
                                                        Global.emvState = 62;
                                                        byte[] EMV = emvCommands.getBytes();
                                                        byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                        BlueToothService.sendSocketMsg(commandcancel);

                                                    }
                                                } else if ("fail".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    String emvErrorCode = resultHandler.getResult();
                                                    if ("7".equals(emvErrorCode)) {
                                                        String emvCommands = "Command=UpdateEmvParam&TerminalType=22&Capability=e0b0c8&AdditionalCapability=F000F0E001&TransCurrencyExp=00&ReferCurrencyExp=00&ReferCurrencyCode=0840&CountryCode=0840&TransCurrencyCode=0840&ForceOnline=1&SurportPSESel=1";
                                                        Global.emvState = 69;
                                                        byte[] EMV = emvCommands.getBytes();
                                                        byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                        BlueToothService.sendSocketMsg(commandcancel);
                                                    } else if ("13".equals(emvErrorCode)) {
                                                        String emvCommands = "Command=SetPinEntryMode&Mode=1&Slot=1&MinLength=2&MaxLength=12&Timeout=40";
                                                        Global.emvState = 71;
                                                        byte[] EMV = emvCommands.getBytes();
                                                        byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                        BlueToothService.sendSocketMsg(commandcancel);

                                                    } else {
                                                        Global.emvErrorCode = emvErrorCode;
                                                    }
                                                }
                                                break;
                                            case 62:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                AuthorizeHandler authorizeHandler = new AuthorizeHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(authorizeHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    Log.d("EMV", emvXml);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (authorizeHandler.getResult() != null) {
                                                    Log.i("TEST", authorizeHandler.getResult());
                                                }
                                                Global.globalEMV.setEmvStatus(0);
                                                if ("success".equalsIgnoreCase(authorizeHandler.getStatus())) {
                                                    String onlineFlag = authorizeHandler.getResult();
                                                    if ("Online".equalsIgnoreCase(onlineFlag)) {
                                                        float amount = Float.parseFloat(authorizeHandler.getAmount());
                                                        String pan = authorizeHandler.getFirstSixPan() + "******" + authorizeHandler.getLastFourPan();
                                                        Global.PAN = pan;
                                                        Log.i("PAN", Global.PAN);
                                                        Global.amount = amount;
                                                        Global.transType = authorizeHandler.getTransType();
                                                        Global.globalEMV.setAutHandler(authorizeHandler);
                                                        Global.globalEMV.setOnlineAuth(true);
                                                        Global.emvState = 162;
                                                    } else if ("Offline".equalsIgnoreCase(onlineFlag)) {
                                                        String emvCommands = "Command=Confirmation&TerminalID=" + Global.globalEMV.getTerminalID();
                                                        Global.globalEMV.setOnlineAuth(false);
                                                        Log.i("emvCommands", emvCommands);
                                                        Global.emvState = 64;
                                                        byte[] EMV = emvCommands.getBytes();
                                                        byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                        BlueToothService.sendSocketMsg(commandcancel);
                                                    }
                                                    Global.insertedCard = true;
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVACTION").putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));

                                                } else if ("fail".equalsIgnoreCase(authorizeHandler.getStatus())) {
                                                    String emvErrorCode = authorizeHandler.getResult();
                                                    String msjerror="";
                                                    Global.globalEMV.setEmvStatus(Integer.valueOf(emvErrorCode));

                                                    if ("209".equals(emvErrorCode)) {
                                                    } else if ("206".equals(emvErrorCode)) {
                                                        msjerror = "Tarjeta Inválida";
                                                    }else if ("302".equals(emvErrorCode)) {
                                                        msjerror = "Error al Procesar Pago";
                                                    } else {
                                                        Global.emvErrorCode = emvErrorCode;
                                                        msjerror = "Error de Lectura";
                                                    }
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                            .putExtra("bbErrorCode", ""+(200+Integer.valueOf(emvErrorCode))).putExtra("bbErrorMessage", msjerror));

                                                }
                                                break;
                                            case 63:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                resultHandler = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(resultHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    String emvCommands = "Command=Confirmation&TerminalID=" + Global.globalEMV.getTerminalID();
                                                    Log.i("emvCommands", emvCommands);
                                                    Global.emvState = 64;
                                                    byte[] EMV = emvCommands.getBytes();
                                                    byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                    BlueToothService.sendSocketMsg(commandcancel);
                                                } else if ("fail".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    String emvErrorCode = resultHandler.getResult();
                                                    Global.emvErrorCode = emvErrorCode;
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                            .putExtra("bbErrorCode", ""+(200+Integer.valueOf(emvErrorCode))).putExtra("bbErrorMessage", "Rechazado EMV"));
                                                }
                                                break;
                                            case 64:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                resultHandler = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(resultHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    Global.globalEMV.setConfirmationStatus("OK");
                                                } else if ("fail".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    Global.emvErrorCode = resultHandler.getResult();
                                                    Global.globalEMV.setConfirmationStatus("BAD");
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                            .putExtra("bbErrorCode", ""+(200+Integer.valueOf(Global.emvErrorCode))).putExtra("bbErrorMessage", "Error al terminar al Transaci\u00f3n"));
                                                    break;
                                                }
                                                Global.confirmedEMV = true;
                                                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVCONFIRMATION").putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
                                                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                        .putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "EMV OK"));
                                                Log.d("EMVC", "FIN DE LA TRANSACCION");
                                                break;
                                            case 65:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                TerminalIdHandler terminalIdHandler = new TerminalIdHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(terminalIdHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(terminalIdHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(terminalIdHandler.getStatus())) {
                                                    Global.terminalId = terminalIdHandler.getResult();
                                                    String emvCommands = "Command=InitializeTransaction";
                                                    Log.d("EMV", "emvCommands=" + emvCommands);
                                                    Global.emvState = 61;
                                                    byte[] EMV = emvCommands.getBytes();
                                                    byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                    BlueToothService.sendSocketMsg(commandcancel);
                                                } else if ("fail".equalsIgnoreCase(terminalIdHandler.getStatus())) {
                                                    String emvErrorCode = terminalIdHandler.getResult();
                                                    Global.emvErrorCode = emvErrorCode;
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                            .putExtra("bbErrorCode", ""+(200+Integer.valueOf(emvErrorCode))).putExtra("bbErrorMessage", "Error al inicializar Lectura"));
                                                }
                                                break;
                                            case 66:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                resultHandler = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(resultHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    Global.isLanguageChanged = false;
                                                }
                                                break;
                                            case 69:
                                            case 71:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                resultHandler = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(resultHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    String emvCommands = "Command=InitializeTransaction";
                                                    Global.emvState = 61;
                                                    byte[] EMV = emvCommands.getBytes();
                                                    byte[] commandcancel = PocketPos.FramePack((byte) 69, EMV, 0, EMV.length);
                                                    BlueToothService.sendSocketMsg(commandcancel);
                                                } else if ("fail".equalsIgnoreCase(resultHandler.getStatus())) {
                                                    String emvErrorCode = resultHandler.getResult();
                                                    Global.emvErrorCode = emvErrorCode;
                                                }
                                                break;
                                            case 162:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                TagHandler tagHandler = new TagHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(tagHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(tagHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(tagHandler.getStatus())) {
                                                    Global.globalEMV.setCardholderName(tagHandler.getTLV());
                                                } else if ("fail".equalsIgnoreCase(tagHandler.getStatus())) {
                                                    String emvErrorCode = tagHandler.getResult();
                                                    Global.emvErrorCode = emvErrorCode;
                                                }
                                                Global.emvState = 262;
                                                break;
                                            case 262:
                                                saxParserFactory = SAXParserFactory.newInstance();
                                                tagHandler = new TagHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(tagHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(emvXml)));
                                                    System.out.println(tagHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if ("success".equalsIgnoreCase(tagHandler.getStatus())) {
                                                    Global.globalEMV.setTagExtra1(tagHandler.getTLV());
                                                } else if ("fail".equalsIgnoreCase(tagHandler.getStatus())) {
                                                    Global.globalEMV.setTagExtra1("");
                                                    String emvErrorCode = tagHandler.getResult();
                                                    Global.emvErrorCode = emvErrorCode;
                                                }
                                                Global.insertedCard = true;
                                                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVACTION").putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
                                                Global.emvState = 63;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (emvXml.charAt(0) == 'C') {
                                        switch (Global.emvState) {
                                            case 62:
                                                if ("Command=Notify&Status=01".equalsIgnoreCase(emvXml)) {
                                                } else if ("Command=Notify&Status=02".equalsIgnoreCase(emvXml)) {

                                                }
                                                if (emvXml.startsWith("Command=SelectCandidateList")) {
                                                    Log.d("BlueToothService", "En LIST APPS -> " + emvXml);
                                                    Global.emvErrorCode = "333";
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                                            .putExtra("bbErrorCode", "333").putExtra("bbErrorMessage", emvXml));

                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 21:
                                    errorCode  = 0;
                                    switch (Global.chooseState) {
                                        case 20:
                                            Global.printerErrorFlag = true;
                                            sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
                                            break;
                                        case 30:
                                            Global.printerErrorFlag = true;
                                            sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 6:
                                    if (Global.iccFlag) {
                                        Global.iccFlag = false;
                                        if (iccResponseListener != null) {
                                            iccResponseListener.onResponse();
                                        }
                                        break;
                                    }
                                    if (Global.piccFlag) {
                                        Global.piccFlag = false;
                                        if (piccResponseListener != null) {
                                            piccResponseListener.onResponse();
                                        }
                                    }
                                    break;
                                case 64:
                                    if (piccResponseListener != null) {
                                        piccResponseListener.onResponse(buffer);
                                    }
                                    break;
                                case 78:
                                    String data = "";
                                    if (buffer[1] == 49) {
                                        data += "Slot: ";
                                    }
                                    byte[] dataContent = new byte[buffer.length - 2];
                                    System.arraycopy(buffer, 2, dataContent, 0, dataContent.length);
                                    Log.i("receive message dataContent", Tracer.dump(dataContent, 0, dataContent.length, true));
                                    data += StringUtil.toHexString(dataContent);
                                    Log.i("data content=", data);
                                    Global.slot1 = data;

                                    String closeSlot = "\u00031";
                                    if (iccResponseListener != null) {
                                        iccResponseListener.onResponse(dataContent);
                                    }
                                    break;
                                case 3:
                                    if (Global.chooseState == 20) {
                                        Global.printerErrorFlag = false;
                                    }
                                    Log.d("BTS", "Enviando mensaje de impresion OK");
                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                            .putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "PRINT OK"));
                                    break;
                                case 4:
                                    if (Global.printBmpFlag && printBmpResponseListener != null) {
                                        printBmpResponseListener.onResponse();
                                    }
                                    if (Global.printBarcodeFlag && barcodePrintingResponseListener != null) {
                                        barcodePrintingResponseListener.onResponse();
                                    }
                                    if (Global.iccDisplay) {
                                        Global.iccDisplay = false;
                                        int timeoutICC  = 30;
                                        String openSlot = "\u00011" + timeoutICC;
                                        Log.i("openSlot", openSlot);
                                        byte[] contentOpenSlot = openSlot.getBytes();
                                        byte[] commandOpenSlot = PocketPos.FramePack((byte) 78, contentOpenSlot, 0, contentOpenSlot.length);
                                        BlueToothService.sendSocketMsg(commandOpenSlot);
                                        Global.iccFlag = true;
                                    }
                                    if (Global.msrDisplay) {
                                        Global.msrDisplay = false;
                                        int timeoutMSR = 30;
                                        byte[] contentMSR = String.valueOf(timeoutMSR).getBytes();
                                        byte[] trackSep = new byte[contentMSR.length + 3];
                                        System.arraycopy(contentMSR, 0, trackSep, 0, contentMSR.length);
                                        byte[] command = PocketPos.FramePack((byte) 72, contentMSR, 0, contentMSR.length);
                                        BlueToothService.sendSocketMsg(command);
                                        Log.d("MSR", "Mando comando de MSR NO PCI");
                                    }
                                    if (Global.emsrDisplay) {
                                        Global.chooseState = 30;
                                        Global.emsrDisplay = false;
                                        MSRE myMSRE = new MSRE();
                                        myMSRE.setTimeout(30);
                                        myMSRE.setKeySlotID((byte) 0x08);
                                        myMSRE.setTrackSeparationFlag((byte) (0));
                                        BlueToothService.sendSocketMsg(myMSRE.createMSRECommand());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // printer status is only checked after a NACK (21) or frame 67
                            if ((typeFrame == 21 || typeFrame == 67) && Global.printerErrorFlag && buffer.length >1) {
                                if (buffer[1] == 0x00) {
                                    if (errorCode == 0) {
                                        errorCode = 40;
                                    }
                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                            .putExtra("bbErrorCode", printerError).putExtra("bbErrorMessage", Global.bambooErrors[errorCode - 1]));
                                    Log.d("BTS", "Error: " + errorCode + " Msg: " + Global.bambooErrors[errorCode - 1]);
                                } else {
                                    if (buffer[1] != (byte) 0xF3) {
                                        printerError = "" + buffer[1];
                                        errorCode = (int) buffer[1];
                                        if (errorCode < 1) {
                                            errorCode = (int) ((Math.abs(errorCode)) - 77);
                                        }
                                    }
                                    sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
                                }
                            }
                        }
                }
            }
            isHandle = false;
            super.handleMessage(msg);
        }
    };

    class ReceiveThread extends Thread {

        @Override
        public void run() {
            while (isreceive) {
                if (btInput != null) {
                    try {
                        byte[] temp = new byte[2048];
                        int len = btInput.read(temp);
                        if (len > 0) {
                            btBuf = new byte[len];
                            System.arraycopy(temp, 0, btBuf, 0, btBuf.length);
                            for (int i = 0; i < btBuf.length; i++) {
                                // 0xC0 opens a frame, 0xC1 closes it
                                if (btBuf[i] == (byte) 0xC0) {
                                    flag = true;
                                    tempPackdata = new Vector<Byte>();
                                }
                                if (flag == true) {
                                    tempPackdata.add(Byte.valueOf(btBuf[i]));
                                }
                                if (btBuf[i] == (byte) 0xC1) {
                                    flag = false;
                                    while (isHandle) {
                                    }
                                    {
                                        packdata = tempPackdata;
                                        isHandle = true;
                                        sendMsg(3);
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log.i("BTS", "Se garcó la conexión");
                        BlueToothService.isreceive = false;
                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                                .putExtra("bbErrorCode", "41").putExtra("bbErrorMessage", Global.bambooErrors[40]));
                    }
                }
            }
        }
    }

    public static PrintBmpResponseListener printBmpResponseListener;
    public static IccResponseListener iccResponseListener;
    public static BarcodePrintingResponseListener barcodePrintingResponseListener;
    public static PinResponseListener pinResponseListener;
    public static PiccResponseListener piccResponseListener;

    public interface ResponseListener {

        public void onResponse();
    }

    public static void setOnPrintBmpResponseListener(PrintBmpResponseListener listener) {
        printBmpResponseListener = listener;
    }

    public static void setOnIccResponseListener(IccResponseListener listener) {
        iccResponseListener = listener;
    }

    public static void setOnBarcodePrintingResponseListener(BarcodePrintingResponseListener listener) {
        barcodePrintingResponseListener = listener;
    }

    public static void setOnPinResponseListener(PinResponseListener listener) {
        pinResponseListener = listener;
    }

    public static void setOnPiccResponseListener(PiccResponseListener listener) {
        piccResponseListener = listener;
    }

    public interface PrintBmpResponseListener extends ResponseListener {

    }

    public interface IccResponseListener extends ResponseListener {

        public void onResponse(byte[] data);
    }

    public interface BarcodePrintingResponseListener extends ResponseListener {

    }

    public interface PinResponseListener extends ResponseListener {

        public void onResponse(byte[] data);
    }

    public interface PiccResponseListener extends ResponseListener {

        public void onResponse(byte[] data);
    }

    public static int getResourseIdByName(String packageName, String className, String name) {
        Class r = null;
        int id = 0;
        try {
            r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];

                    break;
                }
            }

            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }
}
