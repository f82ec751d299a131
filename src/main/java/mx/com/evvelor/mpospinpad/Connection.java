package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;

public class Connection extends Application
{
    MpospinpadListener listener;
    private final Context context;
    private BroadcastReceiver broadcastConnection;
    LocalBroadcastManager lbmDest;

    public Connection(MpospinpadListener listener, Context context){
        this.listener = listener;
        this.context = context;
        lbmDest = LocalBroadcastManager.getInstance(context);
    }

    public void Connect(String macaddress)
    {
        final Status myStatus = new Status();


        // Acts only on the first BBCONNECTION broadcast that ends an attempt ("0" or "1"). The "2"
        // that a failed attempt sends before its "1", and intents without extras, leave the
        // receiver registered, so a Connect made from the listener gets no stale answer.
        broadcastConnection = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Status myStatus = new Status();
                Bundle extras = intent.getExtras();
                if (extras != null && !"2".equals(extras.getString("bbCode"))) {
                    String bbCode = extras.getString("bbCode");
                    // bbCode "0" reports a default Status as success. Any other code reports
                    // status 1, "DISCONNECTED".
                    if (bbCode.equals("0")) {
                        listener.ConnectionResponse(myStatus);

                    } else {
                        myStatus.setStatusCode(1);
                        myStatus.setStatusMessage("DISCONNECTED");
                        listener.ConnectionResponse(myStatus);
                    }

                    lbmDest.unregisterReceiver(broadcastConnection);
                }

            }
        };

        // Registered before the service starts, so an early connection broadcast is not missed.
        lbmDest.registerReceiver(broadcastConnection,
                new IntentFilter("mx.com.evvelor.blueadquira.BBCONNECTION"));


        // Calling Connect while already connected disconnects instead. The receiver then stays
        // registered until a BBCONNECTION broadcast that ends an attempt arrives.
        if (!Global.btConnected) {
            context.startService(new Intent(context, BlueToothService.class).putExtra("macaddress", macaddress));
        } else {
            Disconnect();
        }

    }


    /**
     * Reports DISCONNECTED right after requesting the stop, without waiting for the service to
     * end.
     */
    public void Disconnect()
    {
        Status myStatus = new Status();
        context.stopService(new Intent(context, BlueToothService.class));
        myStatus.setStatusCode(1);
        myStatus.setStatusMessage("DISCONNECTED");
        listener.ConnectionResponse(myStatus);
    }
}
