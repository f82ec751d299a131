/*
 * Asks the pinpad for its serial number or MAC address. init picks the request by name and ignores
 * any other string. The chosen method sends a fixed command as a 0x44 frame, then registers a
 * one-shot receiver for BB_PIN_PAD_RESPONSE that passes the response text to PinPadResponse.
 */
package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class PinPad extends Application
{
    MpospinpadListener listener;
    private final Context context;
    private LocalBroadcastManager lbmDest;

    public PinPad(MpospinpadListener listener, Context context){
        this.listener = listener;
        this.context = context;
        lbmDest =  LocalBroadcastManager.getInstance(context);
    }

    public void init(String command){
        // A null command throws here.
        if(command.equals("serialNumber")){
            serialNumber();
        }else if(command.equals("macAddress")){
            mac_Address();
        }
    }

    public void  serialNumber(){
        byte[] data=new byte[4];

        data[0]=0x1D;
        data[1]=0x49;
        data[2]=0x44;
        data[3]=0x68;

        byte[] command=PocketPos.FramePack((byte) 0x44, data, 0, 4);

        BlueToothService.sendSocketMsg(command);

        // Unregisters itself after the first response, so each request yields one callback; the
        // listener gets null if the intent lacks the extra.
        BroadcastReceiver receiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent extra) {
                Log.d("RVC", "Respuesta desde clase: "+extra.getStringExtra("bb_pin_pad_response"));
                listener.PinPadResponse(extra.getStringExtra("bb_pin_pad_response"));
                lbmDest.unregisterReceiver(this);

            }
        };

        lbmDest.registerReceiver(receiver,
                new IntentFilter("BB_PIN_PAD_RESPONSE"));
    }

    public void  mac_Address(){
        byte[] data=new byte[2];

        data[0]=0x1D;
        data[1]=0x78;

        // Same framing and one-shot receiver as serialNumber, with a two-byte command.
        byte[] command=PocketPos.FramePack((byte) 0x44, data, 0, 2);

        BlueToothService.sendSocketMsg(command);

        BroadcastReceiver receiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent extra) {
                Log.d("RVC", "Respuesta desde clase: "+extra.getStringExtra("bb_pin_pad_response"));
                listener.PinPadResponse(extra.getStringExtra("bb_pin_pad_response"));
                lbmDest.unregisterReceiver(this);

            }
        };

        lbmDest.registerReceiver(receiver,
                new IntentFilter("BB_PIN_PAD_RESPONSE"));
    }
}
