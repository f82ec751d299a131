/*
 * Sends the host's decision on an EMV transaction to the pinpad. EMV returns the authorization and
 * Decline sends a confirmation command, each as a type-69 frame over the Bluetooth socket, and
 * each records its step in the shared Global.emvState.
 */
package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class Confirm extends Application
{
    MpospinpadListener listener;
    private final Context context;

    public Confirm(MpospinpadListener listener, Context context){
        this.listener = listener;
        this.context = context;
    }

    public void EMV(String authCode, String issuerScript1, String issuerScript2, String responseCode)
    {


        // The amount is sent in whole cents, so 12.5 is sent as "1250".
        String emv_commands = "Command=AuthorizeOnline" +
                "&AuthorizedAmount=" + Math.round(Global.globalEMV.getAmount() * 100.0F) +
                "&AuthorizationCode="+ authCode +
                "&ResponseCode="+responseCode+
                "&TerminalID=" + Global.globalEMV.getTerminalID();

        // The log is written before the issuer scripts are added, so it never shows them.
        Log.d("zertuche", "emvCommands (Authorize):" + emv_commands);

        // Each script is appended only when it is non-null and non-empty.
        if(issuerScript1 != null && issuerScript1.length()>0)
            emv_commands+="&IssuerScript1=" + issuerScript1;

        if(issuerScript2 != null && issuerScript2.length()>0)
            emv_commands+="&IssuerScript2=" + issuerScript2;

        // Set before the frame goes out: 63 here, 64 for Decline.
        Global.emvState = 63;

        byte[] emv = emv_commands.getBytes();

        byte[] frame =  PocketPos.FramePack((byte) 69, emv, 0,  emv.length);
        BlueToothService.sendSocketMsg(frame);
    }

    public void  Decline()
    {
        String emv_commands = "Command=Confirmation" + "&TerminalID=" + Global.globalEMV.getTerminalID();
        Global.emvState = 64;

        byte[] emv = emv_commands.getBytes();

        byte[] frame =  PocketPos.FramePack((byte) 69, emv, 0,  emv.length);
        BlueToothService.sendSocketMsg(frame);

    }



}
