/*
 * Single entry point for the app. Most calls create the helper that does the work (Connection,
 * PinPad, Confirm, Print, RemoteKey) with the stored listener and context, then forward their
 * arguments. Read and MultiApp are the exceptions: each is created once and reused. Results come
 * back through the listener, not as return values.
 */
package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.Context;

import java.io.IOException;

public class Mpospinpad extends Application
{
    MpospinpadListener listener;
    private final Context context;
    Read read;
    private MultiApp multiApp = new MultiApp();
    public Mpospinpad(MpospinpadListener listener, Context context){
        this.listener = listener;
        this.context = context;
        this.read = new Read(listener, context);
    }

    /**
     * Leaves listener and read null; selectApplication is the only call that uses neither.
     */
    public Mpospinpad(Context context){
        this.context = context;
    }

    public void Connect(String macaddress) throws IOException
    {
        Connection connection = new Connection(listener, context);
        connection.Connect(macaddress);
    }

    public void Disconnect()
    {
        Connection connection = new Connection(listener, context);
        connection.Disconnect();
    }


    public void PinPad(String command){
        PinPad pinpad = new PinPad(listener, context);
        pinpad.init(command);
    }

    public void Read(float importe, String type, String action, String method) throws IOException {
        read.Read(importe, type, action, method);
    }
    public void selectApplication(int appId){
        multiApp.selectApp(appId);
    }

    public void Confirm(String authCode, String issuerScript1, String issuerScript2, String responseCode)
    {
        // A new Confirm per call is enough because the amount, terminal ID and state it uses live
        // in Global.
        Confirm confirm = new Confirm(listener, context);
        confirm.EMV(authCode, issuerScript1, issuerScript2, responseCode);
    }

    public void Decline()
    {
        Confirm confirm = new Confirm(listener, context);
        confirm.Decline();
    }



    public void Print (PrintData myPrint) throws IOException {
        Print print = new Print(listener, context);
        print.Print(myPrint);

    }


    public void RequestPublicKey(String type) {
        RemoteKey remoteKey = new RemoteKey(listener, context);
        remoteKey.RequestPublicKey(type);
    }

    public void InjectKey (String key, String ksn, String checkValue, String status, String crc32, String type) {


        RemoteKey remoteKey = new RemoteKey(listener, context);
        remoteKey.InjectKey(key, ksn, checkValue, status, crc32, type);

    }

}
