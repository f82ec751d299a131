/*
 * Tells the pinpad which application to use. It wraps appId, e.g. 2, in a Select element inside a
 * success Response and sends it as a type-69 frame; send failures are logged, not thrown.
 */
package mx.com.evvelor.mpospinpad;

import android.util.Log;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class MultiApp {


    public void selectApp(int appId){

        String emv_commands =
                "<Response status=success>" +
                        "<Select>" +
                            appId +
                        "</Select>" +
                "</Response>";
        byte[] command=emv_commands.getBytes();


        try{
            byte[] frame =  PocketPos.FramePack((byte) 69, command, 0,  command.length);
            BlueToothService.sendSocketMsg(frame);
        }catch (Exception ex){
            Log.e("MultiApp", "An exception ocurred: " + ex.getLocalizedMessage(), ex);
        }

    }

}
