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
import java.util.Arrays;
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
import mx.com.evvelor.blueadquira.primitives.KeyInjection;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.blueadquira.util.NumberUtil;
import mx.com.evvelor.blueadquira.util.StringUtil;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BlueToothService extends Service {

    private static BluetoothAdapter mBtAdapter;
    public static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    static LocalBroadcastManager lbm;

    public void onCreate(Bundle savedInstanceState) {
    }

    public byte[] btBuf;
    public static Vector<Byte> packdata = new Vector<Byte>(2048);
    public ReceiveThread receivethread;
    public static BluetoothSocket socket;
    public static OutputStream MsgWriter;

    public static boolean isreceive = false;
    // shared between the receive thread and the handler, which busy-waits on it
    public static volatile boolean isHandle = false;

    public static String buffer_overlapsed = "";
    private static String printerError = "";
    private static int errorCode = 0;

    class ReceiveThread extends Thread {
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
                                if (btBuf[i] == (byte) 0xC0) {
                                    flag = true;
                                    tempPackdata = new Vector<Byte>();
                                }
                                if (flag) {
                                    tempPackdata.add(btBuf[i]);
                                }
                                if (btBuf[i] == (byte) 0xC1) {
                                    flag = false;
                                    while (isHandle) {
                                    }
                                    packdata = tempPackdata;
                                    isHandle = true;
                                    sendMsg(3);
                                }
                            }
                        }
                    } catch (IOException e) {
                        isreceive = false;
                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "41").putExtra("bbErrorMessage", Global.bambooErrors[40]));
                    }
                }
            }
        }
    }

    public void startReceiveThread() {
        isreceive = true;
        receivethread = new ReceiveThread();
        receivethread.start();
    }

    public void stopReceiveThread() {
        isreceive = false;
    }

    @Override
    public void onDestroy() {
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
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Global.isLanguageChanged = true;
        Global.language = "es";
        Global.isParamChanged = true;
        Global.isEMVinit = false;
        Global.emvCounter = 1;
        lbm = LocalBroadcastManager.getInstance(this);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            String macaddress = intent == null ? null : intent.getStringExtra("macaddress");
            if (macaddress != null && macaddress.length() > 0) {
                final BlueToothDevice bdevice = new BlueToothDevice();
                bdevice.setDevicemac(macaddress);
                // socket.connect() blocks for seconds, so it runs off the main thread
                new Thread(new Runnable() {
                    public void run() {
                        if (connectToDevice(bdevice)) {
                            startReceiveThread();
                        }
                    }
                }).start();
            } else {
                startScan();
            }
        }
        return super.onStartCommand(intent, 0, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopReceiveThread();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        BlueToothService getService() {
            return BlueToothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static void saveImage(String dirPath, String fileName, byte[] data) throws Exception {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        FileOutputStream fos = null;
        if (!file.exists()) {
            file.createNewFile();
        }
        fos = new FileOutputStream(file);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
        Log.e("save", "------------save log success-----------");
    }
    public  static  void sendSocketMsg(byte[] msg, byte[] msgType) {
        if (socket != null) {
            try {
                String logbuffer = new String();
                for (int i = 0; i < msg.length;i++){
                    logbuffer += StringUtil.toHexString(msg[i]) + " ";
                }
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

    private static InputStream btInput = null;

    /** Shows a toast from any thread: connectToDevice runs off the main thread. */
    private void toast(final String text) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(BlueToothService.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean connectToDevice(BlueToothDevice device) {
        try {
            String address = device.getDevicemac().trim();
            BluetoothDevice btDev = null;
            try {
                btDev = mBtAdapter.getRemoteDevice(address);
                socket = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
                socket.connect();
            } catch (Exception e) {
                socket = null;
                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBCONNECTION").putExtra("bbCode", "2"));
            }
            if (socket != null) {
                toast("Conexi\u00f3n OK");
                Global.btConnected = true;
                btInput = socket.getInputStream();
                MsgWriter = socket.getOutputStream();
                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBCONNECTION").putExtra("bbCode", "0"));
                return true;
            } else {
                toast("Falla en conexi\u00f3n");
                Intent returnIntent = new Intent("mx.com.evvelor.mpm2.SelectService.BLUE_FAIL");
                sendBroadcast(returnIntent);
                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBCONNECTION").putExtra("bbCode", "1"));
                return false;
            }
        } catch (IOException e) {
            lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBCONNECTION").putExtra("bbCode", "1"));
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
            return true;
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
    }

    private boolean flag = false;
    private Vector<Byte> tempPackdata = new Vector<Byte>();
    public static List<BlueToothDevice> contentlist = new ArrayList<BlueToothDevice>();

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

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(BlueToothService.this, "Scanning(&#8230;)", Toast.LENGTH_SHORT).show();
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BlueToothDevice bdevice = new BlueToothDevice();
                if (device.getName() != null) {
                    bdevice.setDevicename(device.getName());
                }
                if (device.getAddress() != null) {
                    bdevice.setDevicemac(device.getAddress());
                }
                if (contentlist != null) {
                    contentlist.add(bdevice);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
                    .equals(action)) {
                sendMsg(1);
            }
        }
    };

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 3:
                        int size = packdata.size();
                        byte[] bufferPack = new byte[size];
                        try {
                            for (int i = 0; i < size; i++) {
                                bufferPack[i] = packdata.get(i);
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {

                        }
                        byte[] buf = PocketPos.FrameUnpack(bufferPack, 0, bufferPack.length);
                        if (null != buf) {
                            Log.d("IAP", "BluethoothService receive:" + StringUtil.toHexString(buf[0]));
                            byte tagCmd = buf[0];
                            switch (tagCmd) {
                                case 69:
                                    byte[] emvcontent = buf;
                                    String tlv = new String(emvcontent, 1, emvcontent.length - 1);
                                    Log.d("EMV", "Content:" + tlv);
                                    if (tlv.charAt(0) == '<') {
                                        switch (Global.emvState) {
                                            case 61:
                                                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                                                ResultHandler resultHandler = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(resultHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                String status = resultHandler.getStatus();
                                                String emvCommand;
                                                byte[] emvData;
                                                byte[] commandData;
                                                if ("success".equalsIgnoreCase(status)) {
                                                    if(Global.isLanguageChanged){
                                                        if (Global.language.equalsIgnoreCase("es")){
                                                            emvCommand = "Command=SetLanguage&InsertCard=2,2,1,Por favor;4,2,1,Inserte tarjeta;&Busy=0,2,1,#TRANS_TYPE#;3,2,1,Procesando;5,2,1,Por favor espere;&Amount=0,2,1,#TRANS_TYPE#;3,2,3,Importe:;5,2,1,#AMOUNT#;&VerifyPinSuccess=3,2,1,Validacion NIP;5,2,1,Exitosa;&VerifyPinFail=3,2,1,Validacion NIP;5,2,1,Fallida;&LastEnterPIN=3,2,2,Ult ingreso NIP;&ShowPAN=0,2,1,#TRANS_TYPE#;3,2,3,TDX:;6,1,1,#PAN#;&InputPin=0,2,1,#TRANS_TYPE#;3,1,3,Ingrese NIP:;5,1,2,#PIN#;";
                                                            emvData = emvCommand.getBytes();
                                                            commandData = PocketPos.FramePack((byte) 69,
                                                                    emvData, 0, emvData.length);
                                                            sendSocketMsg(commandData);
                                                        }
                                                        Global.isLanguageChanged = false;
                                                    }else if(Global.isParamChanged){
                                                        Global.emvState = 69;
                                                        emvCommand = "Command=UpdateEmvParam&TerminalType=22&TerminalCapability=e0b0c8&AdditionalCapability=F000F0E001&TransCurrencyExp=00&ReferCurrencyExp=00&ReferCurrencyCode=0484&CountryCode=0484&TransCurrencyCode=0484&ForceOnline=0&SupportPSESel=1";
                                                        emvData = emvCommand.getBytes();
                                                        commandData = PocketPos.FramePack((byte) 69,
                                                                emvData, 0, emvData.length);
                                                        sendSocketMsg(commandData);
                                                        Global.isParamChanged=false;
                                                        Global.isEMVinit=true;

                                                    }else {
                                                        Global.globalEMV.setTerminalID(Global.terminalId);
                                                        Calendar hoy = Calendar.getInstance();
                                                        String fecha = "" + hoy.get(Calendar.YEAR) + String.format("%02d", hoy.get(Calendar.MONTH) + 01) + String.format("%02d", hoy.get(Calendar.DATE));
                                                        String hora = String.format("%02d", hoy.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", hoy.get(Calendar.MINUTE)) + String.format("%02d", hoy.get(Calendar.SECOND));

                                                        String KeyScheme = "1";
                                                        String KeyIndex = Global.slot;
                                                        String Algorithm = "1";

                                                        String TransactionType = Global.TransactionType;
                                                        emvCommand = "Command=Authorize&Amount=" + Math.round(Global.globalEMV.getAmount() * 100) + "&AmountOther=0" + "&TransactionType=" + TransactionType + "&ProcessingCode=" + "000000" + "&TransactionDate=" + fecha + "&TransactionTime=" + hora + "&TraceNumber=" + (Global.emvCounter++) + "&KeyScheme=" + KeyScheme + "&KeyIndex=" + KeyIndex + "&Algorithm=" + Algorithm;
                                                        Global.emvState = 62;
                                                        emvData = emvCommand.getBytes();
                                                        commandData = PocketPos.FramePack((byte) 69,
                                                                emvData, 0, emvData.length);
                                                        sendSocketMsg(commandData);
                                                    }
                                                    //end envio de autorizacion
                                                } else if ("fail".equalsIgnoreCase(status)) {
                                                    String errorCode = resultHandler.getResult();
                                                    if ("7".equals(errorCode)) {
                                                        emvCommand = "Command=UpdateEmvParam&TerminalType=22&TerminalCapability=e0b0c8&AdditionalCapability=F000F0E001&TransCurrencyExp=00&ReferCurrencyExp=00&ReferCurrencyCode=0484&CountryCode=0484&TransCurrencyCode=0484&ForceOnline=1&SupportPSESel=1";
                                                        Global.emvState = 69;
                                                        emvData = emvCommand.getBytes();
                                                        commandData = PocketPos.FramePack((byte) 69,
                                                                emvData, 0, emvData.length);
                                                        sendSocketMsg(commandData);
                                                    } else if ("13".equals(errorCode)) {
                                                        emvCommand = "Command=SetPinEntryMode&Mode=1&Slot=1&MinLength=2&MaxLength=12&Timeout=40";
                                                        Global.emvState = 71;
                                                        emvData = emvCommand.getBytes();
                                                        commandData = PocketPos.FramePack((byte) 69,
                                                                emvData, 0, emvData.length);
                                                        sendSocketMsg(commandData);
                                                    }else{
                                                        Global.emvErrorCode = errorCode;
                                                    }
                                                }
                                                break;

                                            case 62:
                                                SAXParserFactory saxParserFactoryauth = SAXParserFactory.newInstance();
                                                AuthorizeHandler authorizeHandler = new AuthorizeHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactoryauth.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(authorizeHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                if(authorizeHandler.getResult()!=null)
                                                    Global.globalEMV.setEmvStatus(0);

                                                String status1 = authorizeHandler.getStatus();

                                                if ("success".equalsIgnoreCase(status1)) {
                                                    String onlineflag = authorizeHandler.getResult();
                                                    if ("Online".equalsIgnoreCase(onlineflag)) {
                                                        float amount = Float.parseFloat(authorizeHandler.getAmount());
                                                        String PAN = authorizeHandler.getFirstSixPan() + "******" + authorizeHandler.getLastFourPan();
                                                        Global.PAN=PAN;
                                                        Global.amount=amount;
                                                        Global.transType=authorizeHandler.getTransType();

                                                        Global.globalEMV.setAutHandler(authorizeHandler);
                                                        Global.globalEMV.setOnlineAuth(true);

                                                        Global.emvState=162;

                                                    }else if("Offline".equalsIgnoreCase(onlineflag)){
                                                        emvCommand = "Command=Confirmation" + "&TerminalID=" + Global.globalEMV.getTerminalID();
                                                        Global.globalEMV.setOnlineAuth(false);
                                                        Global.emvState = 64;
                                                        emvData = emvCommand.getBytes();
                                                        commandData = PocketPos.FramePack((byte) 69,
                                                                emvData, 0, emvData.length);
                                                        sendSocketMsg(commandData);
                                                    }
                                                    Global.insertedCard=true;
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVACTION").putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
                                                } else if ("fail".equalsIgnoreCase(status1)) {
                                                    String errorCode = authorizeHandler.getResult();
                                                    String msjerror = "Error de Lectura";
                                                    Global.globalEMV.setEmvStatus(Integer.valueOf(errorCode));
                                                    if (!"209".equals(errorCode)) {
                                                        Global.emvErrorCode = errorCode;
                                                    }
                                                    if ("206".equals(errorCode)) {
                                                        msjerror = "Tarjeta Inválida";
                                                    }else if ("302".equals(errorCode)) {
                                                        msjerror = "Error al Procesar Pago";
                                                    }
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "" + (200 + Integer.valueOf(errorCode))).putExtra("bbErrorMessage", msjerror));
                                                }
                                                break;

                                            case 63:
                                                //Si tenemos exito con la confirmacion de las tarjetas cerramos la confirmacion con ppos
                                                SAXParserFactory saxParserFactory3 = SAXParserFactory.newInstance();
                                                ResultHandler resultHandler3 = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory3.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler3);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(resultHandler3);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                String status3 = resultHandler3.getStatus();

                                                if ("success".equalsIgnoreCase(status3)) {
                                                    emvCommand = "Command=Confirmation" + "&TerminalID=" + Global.globalEMV.getTerminalID();
                                                    Global.emvState = 64;
                                                    emvData = emvCommand.getBytes();
                                                    commandData = PocketPos.FramePack((byte) 69,
                                                            emvData, 0, emvData.length);
                                                    sendSocketMsg(commandData);
                                                } else if ("fail".equalsIgnoreCase(status3)) {
                                                    String errorCode = resultHandler3.getResult();
                                                    Global.emvErrorCode = errorCode;

                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "" + (200 + Integer.valueOf(errorCode))).putExtra("bbErrorMessage", "Rechazado EMV"));
                                                }
                                                break;

                                            case 64:
                                                SAXParserFactory saxParserFactory4 = SAXParserFactory.newInstance();
                                                ResultHandler resultHandler4 = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory4.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler4);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(resultHandler4);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                status = resultHandler4.getStatus();

                                                if ("success".equalsIgnoreCase(status)) {
                                                    Global.globalEMV.setConfirmationStatus("OK");
                                                } else if ("fail".equalsIgnoreCase(status)) {
                                                    Global.emvErrorCode = resultHandler4.getResult();
                                                    Global.globalEMV.setConfirmationStatus("BAD");

                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "" + (200 + Integer.valueOf(Global.emvErrorCode))).putExtra("bbErrorMessage", "Error de Lectura"));
                                                    break;
                                                }
                                                Global.confirmedEMV = true;
                                                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVCONFIRMATION").putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
                                                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "EMV OK"));

                                                break;

                                            case 65:
                                                SAXParserFactory saxParserFactory11 = SAXParserFactory.newInstance();
                                                TerminalIdHandler terminalIdHandler = new TerminalIdHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory11.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(terminalIdHandler);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(terminalIdHandler);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                status = terminalIdHandler.getStatus();

                                                if ("success".equalsIgnoreCase(status)) {
                                                    Global.terminalId = terminalIdHandler.getResult();
                                                    String emvInitTransction = "Command=InitializeTransaction";
                                                    Global.emvState = 61;
                                                    byte[] data = emvInitTransction.getBytes();
                                                    byte[] frame = PocketPos.FramePack((byte) 69,
                                                            data, 0, data.length);
                                                    sendSocketMsg(frame);
                                                } else if ("fail".equalsIgnoreCase(status)) {
                                                    String errorCode = terminalIdHandler.getResult();
                                                    Global.emvErrorCode = errorCode;

                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "" + (200 + Integer.valueOf(errorCode))).putExtra("bbErrorMessage", "Error de Lectura"));
                                                }
                                                break;


                                            case 66:
                                                SAXParserFactory saxParserFactory66 = SAXParserFactory.newInstance();
                                                ResultHandler resultHandler66 = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory66.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler66);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(resultHandler66);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                status = resultHandler66.getStatus();

                                                if ("success".equalsIgnoreCase(status)) {
                                                    Global.isLanguageChanged=false;
                                                }
                                                break;

                                            case 262:
                                                SAXParserFactory saxParserFactory82 = SAXParserFactory.newInstance();
                                                TagHandler tagHandler2 = new TagHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory82.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(tagHandler2);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(tagHandler2);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                status = tagHandler2.getStatus();

                                                if ("success".equalsIgnoreCase(status)) {
                                                    Global.globalEMV.setTagExtra1(tagHandler2.getTLV());
                                                } else if ("fail".equalsIgnoreCase(status)) {
                                                    Global.globalEMV.setTagExtra1("");
                                                    String errorCode = tagHandler2.getResult();
                                                    Global.emvErrorCode = errorCode;
                                                }
                                                Global.insertedCard = true;
                                                lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMVACTION").putExtra("mx.com.evvelor.blueadquira.primitives.EMV", Global.globalEMV));
                                                Global.emvState = 63;
                                                break;

                                            case 69:
                                            case 71:
                                                SAXParserFactory saxParserFactory34 = SAXParserFactory.newInstance();
                                                ResultHandler resultHandler34 = new ResultHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory34.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(resultHandler34);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(resultHandler34);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                status = resultHandler34.getStatus();

                                                if ("success".equalsIgnoreCase(status)) {
                                                    String emvInitTransction = "Command=InitializeTransaction";
                                                    Global.emvState = 61;
                                                    byte[] data = emvInitTransction.getBytes();
                                                    byte[] frame = PocketPos.FramePack((byte) 69,
                                                            data, 0, data.length);
                                                    sendSocketMsg(frame);
                                                } else if ("fail".equalsIgnoreCase(status)) {
                                                    String errorCode = resultHandler34.getResult();
                                                    Global.emvErrorCode = errorCode;
                                                }
                                                break;

                                            case 162:
                                                SAXParserFactory saxParserFactory50 = SAXParserFactory.newInstance();
                                                TagHandler tagHandler50 = new TagHandler();
                                                try {
                                                    XMLReader xmlReader = saxParserFactory50.newSAXParser().getXMLReader();
                                                    xmlReader.setContentHandler(tagHandler50);
                                                    xmlReader.parse(new InputSource(new StringReader(tlv)));
                                                    System.out.println(tagHandler50);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                status = tagHandler50.getStatus();

                                                if ("success".equalsIgnoreCase(status)) {
                                                    Global.globalEMV.setCardholderName(tagHandler50.getTLV());
                                                } else if ("fail".equalsIgnoreCase(status)) {
                                                    String errorCode = tagHandler50.getResult();
                                                    Global.emvErrorCode = errorCode;
                                                }

                                                Global.emvState = 262;
                                                break;

                                            default:

                                                break;
                                        }
                                    }else if(tlv.charAt(0) == 'C'){
                                        switch (Global.emvState){
                                            case 62: //Procesando autorizacion
                                                if("Command=Notify&Status=01".equalsIgnoreCase(tlv)){
                                                    //Notificar en pantalla procesando
                                                }
                                                else if("Command=Notify&Status=02".equalsIgnoreCase(tlv)){

                                                }
                                                else if(tlv.startsWith("Command=SelectCandidateList")){
                                                    Global.emvErrorCode = "333";
                                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "333").putExtra("bbErrorMessage", tlv));
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case 0x44: //Pin Pad
                                    byte[] buffer_pp= buf;
                                    byte[] buffer_pp_data = new byte[buffer_pp.length-1];
                                    for(int i = 0;i < buf.length;i++){
                                        if(i!=0){
                                            buffer_pp_data[i-1] = buf[i];
                                        }
                                    }
                                    StringBuilder sb_pp;
                                    sb_pp = new StringBuilder(buffer_pp_data.length);
                                    for (int i=0; i<buffer_pp_data.length; i++) {sb_pp.append((char)(buffer_pp_data[i] & 0xFF));}
                                    Intent extra_pp_response = new Intent("BB_PIN_PAD_RESPONSE");
                                    extra_pp_response.putExtra("bb_pin_pad_response", sb_pp.toString());
                                    lbm.sendBroadcast(extra_pp_response);
                                    break;
                                case 0x43: // handled by the error check after this switch
                                break;
                                case 3://printer
                                    if (Global.chooseState == 20) {
                                        Global.printerErrorFlag = false;
                                    }
                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "PRINT OK"));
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
                                        int timeoutICC = 30;
                                        String openSlot = "\u00011" + timeoutICC;
                                        byte[] contentOpenSlot = openSlot.getBytes();
                                        byte[] commandOpenSlot = PocketPos.FramePack((byte) 78,
                                                contentOpenSlot, 0, contentOpenSlot.length);
                                        sendSocketMsg(commandOpenSlot);
                                        Global.iccFlag = true;
                                    }
                                    if (Global.msrDisplay) {
                                        Global.msrDisplay = false;
                                        int timeoutMSR = 30;
                                        byte[] contentMSR = String.valueOf(timeoutMSR).getBytes();
                                        byte[] commandMSR = PocketPos.FramePack((byte) 72,
                                                contentMSR, 0, contentMSR.length);
                                        sendSocketMsg(commandMSR);
                                    }
                                    if (Global.emsrDisplay) {
                                        Global.chooseState = 30;
                                        Global.emsrDisplay = false;
                                        MSRE myMSRE = new MSRE();
                                        sendSocketMsg(myMSRE.createMSRECommand());
                                    }
                                    break;
                                case 6:
                                    if (Global.iccFlag) {
                                        Global.iccFlag = false;
                                        if (iccResponseListener != null) {
                                            iccResponseListener.onResponse();
                                        }
                                    } else if (Global.piccFlag) {
                                        Global.piccFlag = false;
                                        if (piccResponseListener != null) {
                                            piccResponseListener.onResponse();
                                        }
                                    }
                                    break;
                                case 64:
                                    if (piccResponseListener != null) {
                                        piccResponseListener.onResponse(buf);
                                    }
                                    break;
                                case 21: // un buffer de error
                                    errorCode=0;
                                    switch (Global.chooseState){
                                        case 20:
                                            Global.printerErrorFlag = true;
                                            sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
                                        break;
                                        case 30:
                                            Global.printerErrorFlag = true;
                                            sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
                                        break;
                                        case 40:
                                            BAPinpad myPIN = new BAPinpad();
                                            myPIN.setPin(new byte[]{});
                                            lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.PINACTION").putExtra("mx.com.evvelor.blueadquira.primitives.BAPinpad", myPIN));
                                            lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "PIN OK"));
                                            Log.d("IAP","Error lectura de pin o vacio");
                                            break;
                                    }
                                    break;
                                case -112://MSR buffers
                                    byte[] content = buf;
                                    if (null != content) {
                                        Global.swipedCard = true;
                                        if(Global.chooseState == 30)
                                            Global.printerErrorFlag = false;
                                        MSRE myMSRE = null;
                                        try {
                                            myMSRE = new MSRE(content);
                                            lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.EMSRACTION").putExtra("mx.com.evvelor.blueadquira.primitives.MSRE", myMSRE));
                                            lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "SWIPE OK"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case -111:
                                    String cardinfo = StringUtil.toHexString(bufferPack);
                                    Global.cardinfo = cardinfo;
                                    Global.msrTrack1="";
                                    Global.msrTrack2="";
                                    Global.msrTrack3="";
                                    break;
                                case 72:
                                    byte[] content3 = buf;
                                    if (null != content3) {
                                        String trackone = "";
                                        String tracktwo = "";
                                        String trackthree = "";
                                        int i = 1;
                                        do {
                                            if (i >= content3.length - 2) {
                                                break;
                                            }
                                            byte tracknumber = content3[i];
                                            if (StringUtil.toHexChar(tracknumber) == '1') {
                                                trackone = "";
                                                if (i + 4 >= content3.length) {
                                                    break;
                                                }
                                                byte[] tracknumberlength = new byte[4];
                                                tracknumberlength[0] = content3[i + 1];
                                                tracknumberlength[1] = content3[i + 2];
                                                tracknumberlength[2] = content3[i + 3];
                                                tracknumberlength[3] = content3[i + 4];
                                                i = i + 5;
                                                int tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
                                                if (tracklength < 0 || tracklength > content3.length - i) {
                                                    break;
                                                }
                                                byte[] trackcontent = new byte[tracklength];
                                                System.arraycopy(content3, i, trackcontent, 0, tracklength);
                                                try {
                                                    trackone = new String(trackcontent, "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                i = i + tracklength;
                                                i++;

                                            }
                                            else if (StringUtil.toHexChar(tracknumber) == '2') {
                                                tracktwo = "";
                                                if (i + 4 >= content3.length) {
                                                    break;
                                                }
                                                byte[] tracknumberlength = new byte[4];
                                                tracknumberlength[0] = content3[i + 1];
                                                tracknumberlength[1] = content3[i + 2];
                                                tracknumberlength[2] = content3[i + 3];
                                                tracknumberlength[3] = content3[i + 4];
                                                i = i + 5;
                                                int tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
                                                if (tracklength < 0 || tracklength > content3.length - i) {
                                                    break;
                                                }
                                                byte[] trackcontent = new byte[tracklength];
                                                System.arraycopy(content3, i, trackcontent, 0, tracklength);
                                                try {
                                                    tracktwo = new String(trackcontent, "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                i = i + tracklength;
                                                i++;

                                            }
                                            else if (StringUtil.toHexChar(tracknumber) == '3') {
                                                trackthree = "";
                                                if (i + 4 >= content3.length) {
                                                    break;
                                                }
                                                byte[] tracknumberlength = new byte[4];
                                                tracknumberlength[0] = content3[i + 1];
                                                tracknumberlength[1] = content3[i + 2];
                                                tracknumberlength[2] = content3[i + 3];
                                                tracknumberlength[3] = content3[i + 4];
                                                i = i + 5;
                                                int tracklength = NumberUtil.parseInt(tracknumberlength, 0, tracknumberlength.length, 10);
                                                if (tracklength < 0 || tracklength > content3.length - i) {
                                                    break;
                                                }
                                                byte[] trackcontent = new byte[tracklength];
                                                System.arraycopy(content3, i, trackcontent, 0, tracklength);
                                                try {
                                                    trackthree = new String(trackcontent, "utf-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                i = i + tracklength;
                                            } else {
                                                i++;
                                            }
                                        } while (i <= content3.length - 2);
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
                                        String cardinfo3 = "Track 1" + "\n" + trackone + "\n\n\n" + "Track 2" + "\n" + tracktwo + "\n\n\n" + "Track 3" + "\n" + trackthree;
                                        Global.cardinfo = cardinfo3;
                                        Global.swipedCard = true;
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.MSRACTION").putExtra("MSRTracks", trackone + tracktwo + trackthree));
                                    }
                                    break;
                                case 0x49://key frame
                                    if(buf[1]==1) {
                                        byte[] key = Arrays.copyOfRange(buf, 2, 130);
                                        byte expLength = buf[130];
                                        byte[] exponent = new byte[]{};
                                        if(expLength > 0){
                                            exponent = Arrays.copyOfRange(buf, 131, 131 + expLength);
                                        }
                                        Log.d("Zertuche", "Key Length:" + Integer.toString(key.length));
                                        Log.d("Zertuche", "Key: " + StringUtil.toHexString(key));
                                        Intent extra = new Intent("FRAME_KEY");
                                        KeyInjection keyInjection = new KeyInjection(key, expLength, exponent);
                                        extra.putExtra("KeyInjection", keyInjection);
                                        lbm.sendBroadcast(extra);
                                    }else if(buf[1]==3){
                                        Log.d("Zertuche", "Buffer Inject: " + StringUtil.toHexString(buf));
                                        Intent extra = new Intent("FRAME_KEY");
                                        byte resultCode = buf[2];
                                        KeyInjection keyInjection = new KeyInjection(resultCode);
                                        extra.putExtra("KeyInjection", keyInjection);
                                        lbm.sendBroadcast(extra);
                                    }
                                    break;
                                case 77:
                                    byte[] pinContent = buf;
                                    Log.d("PIN", "En handler en switch PIN 4D");
                                    if (null != pinContent) {
                                        BAPinpad myPIN = new BAPinpad(pinContent);
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.PINACTION").putExtra("mx.com.evvelor.blueadquira.primitives.BAPinpad", myPIN));
                                        lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", "00").putExtra("bbErrorMessage", "PIN OK"));
                                    }
                                    break;
                                case 78:
                                    String slotData = "";
                                    if (buf[1] == '1') {
                                        slotData += "Slot: ";
                                    }
                                    byte[] dataContent = new byte[buf.length - 2];
                                    System.arraycopy(buf, 2, dataContent, 0, dataContent.length);
                                    slotData += StringUtil.toHexString(dataContent);
                                    Global.slot1 = slotData;
                                    if (null != iccResponseListener) {
                                        iccResponseListener.onResponse(dataContent);
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Error and status frames report the device error while the error flag is set
                            if ((tagCmd == 21 || tagCmd == 0x43) && Global.printerErrorFlag && buf.length > 1) {
                                if (buf[1] != 0) {
                                    if (buf[1] != -13) {
                                        printerError = buf[1] + "";
                                        errorCode = buf[1];
                                        if (errorCode < 1)
                                            errorCode = Math.abs(errorCode) - 77;
                                    }
                                    sendSocketMsg(StringUtil.hexStringToBytes("C0 43 C1"));
                                } else {
                                    if (errorCode == 0)
                                        errorCode = 40;
                                    Log.d("IAP", "bbErrorCode:" + printerError);
                                    Log.d("IAP", "chooseState:" + Global.chooseState);
                                    lbm.sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION").putExtra("bbErrorCode", printerError).putExtra("bbErrorMessage", Global.bambooErrors[errorCode - 1]));
                                }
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

    public static void setOnPrintBmpResponseListener(PrintBmpResponseListener listener) {
        BlueToothService.printBmpResponseListener = listener;
    }

    public static void setOnIccResponseListener(IccResponseListener listener) {
        BlueToothService.iccResponseListener = listener;
    }

    public static void setOnBarcodePrintingResponseListener(BarcodePrintingResponseListener listener) {
        BlueToothService.barcodePrintingResponseListener = listener;
    }

    public static void setOnPinResponseListener(PinResponseListener listener) {
        BlueToothService.pinResponseListener = listener;
    }

    public static void setOnPiccResponseListener(PiccResponseListener listener) {
        BlueToothService.piccResponseListener = listener;
    }

    public interface ResponseListener {
        void onResponse();
    }

    public interface PrintBmpResponseListener extends ResponseListener {
    }

    public interface IccResponseListener extends ResponseListener {
        void onResponse(byte[] b);
    }

    public interface BarcodePrintingResponseListener extends ResponseListener {
    }

    public interface PinResponseListener extends ResponseListener {
        void onResponse(byte[] b);
    }

    public interface PiccResponseListener extends ResponseListener {
        void onResponse(byte[] b);
    }

    public static PrintBmpResponseListener printBmpResponseListener;
    public static IccResponseListener iccResponseListener;
    public static BarcodePrintingResponseListener barcodePrintingResponseListener;
    public static PinResponseListener pinResponseListener;
    public static PiccResponseListener piccResponseListener;

    public static int getResourseIdByName(String packageName, String className, String name) {
        Class<?> r = null;
        int id = 0;
        try {
            r = Class.forName(packageName + ".R");

            Class<?>[] classes = r.getClasses();
            Class<?> desireClass = null;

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
