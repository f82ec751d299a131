/*
 * Sends the print content gathered in a PrintData canvas to the device as one framed Bluetooth
 * message.
 */
package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.Context;

import java.io.IOException;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class Print extends Application {
    MpospinpadListener listener;
    private final Context context;


    public Print(MpospinpadListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The whole canvas buffer goes out as one frame of type 0x44, with no splitting.
     */
    public void Print(PrintData myPrint) throws IOException
    {
        // Reads canvas directly, which works because the field is package-private in PrintData.
        byte[] data = myPrint.canvas.outputStream.toByteArray();

        // 0x44 is the same frame type PinPad uses for its requests.
        byte[] senddata = PocketPos.FramePack((byte) 0x44, data, 0, data.length);
        BlueToothService.sendSocketMsg(senddata);

    }
}
