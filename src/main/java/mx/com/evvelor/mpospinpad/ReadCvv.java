/*
 * Prompts the pinpad for the CVV over Bluetooth and hands the decoded reply to the listener.
 * readCvv hex-builds a frame from the mode, prompt length, prompt text and key slot, packs it,
 * sends it and then registers a one-shot receiver for the PINACTION broadcast. The receiver
 * DUKPT-decrypts the reply through EglobalFacade, recovers the clear digits against the PAN,
 * merges them into the MSRE via Read.fixTrackMSR and calls ReadMSREResponse.
 */
package mx.com.evvelor.mpospinpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Arrays;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BAPinpad;
import mx.com.evvelor.blueadquira.primitives.EglobalFacade;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.blueadquira.util.StringUtil;

public class ReadCvv {
    public static void readCvv(final Context context,final EglobalFacade eglobalFacade, final int slot, final String pan,final MpospinpadListener listener,final MSRE myMSRE, final Status myStatus) {
        Log.d("IAP","ReadCVV....");
        try {
            String mensaje = StringUtil.toHexString("Ingrese\nCVV".getBytes(), false);
            // The length is in bytes because the hex string has two characters per byte, so the
            // 11-byte prompt gives "b" before fillZero widens it to four characters.
            String messageLength = StringUtil.fillZero(Long.toHexString((mensaje.length() / 2)), 4);//Mensaje length
            Log.d("IAP", "message length:" + messageLength);
            String encryption = "04";
            String keySlot = StringUtil.fillZero(Long.toHexString(slot), 2);//Key slot
            String data = encryption + messageLength + mensaje + keySlot;
            byte[] frame = StringUtil.hexStringToBytes(data);
            byte typeFrame = 0x4D;
            byte[] msg = PocketPos.FramePack(typeFrame, frame, 0, frame.length);
            Log.d("IAP", "ReadCVV. sending:" + StringUtil.toHexString(msg));
            Global.chooseState =40;
            BlueToothService.sendSocketMsg(msg);

            BroadcastReceiver paymentBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    // Unregistering first means each readCvv call handles only one PINACTION
                    // broadcast.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    BAPinpad pinpad = (BAPinpad) intent.getSerializableExtra(BAPinpad.class.getName());
                    byte[] ksnBytes  = null,dataPin  = null;
                    String pin = "";
                    // An empty pin array skips decryption, so fixTrackMSR receives an empty
                    // string.
                    if ( pinpad.getPin().length > 0) {
                        // The pin bytes end with an 8-byte encrypted block, one skipped byte and a
                        // 10-byte KSN. In a 19-byte array the block is bytes 0 to 7 and the KSN is
                        // bytes 9 to 18.
                        ksnBytes = Arrays.copyOfRange(pinpad.getPin(), pinpad.getPin().length - 10, pinpad.getPin().length);
                        dataPin = Arrays.copyOfRange(pinpad.getPin(), pinpad.getPin().length - 10 - 1 - 8, pinpad.getPin().length - 10 - 1);
                        byte[] pinDec = eglobalFacade.decryptDukptPin(ksnBytes, dataPin);
                        String pinBlock = StringUtil.toHexString(pinDec, false);
                        pin = getClearPin(pan, pinBlock);
                    }
                    Read.fixTrackMSR(myMSRE, eglobalFacade, pin);
                    listener.ReadMSREResponse(myMSRE, myStatus);
                }

                private String getClearPin(String pan, String pinBlock) {
                    String pin = "";
                    // The second hex digit of the decrypted block is the digit count. The PAN
                    // field is "0000" plus the 12 PAN digits that come before the last one.
                    int pinLength  = Integer.parseInt(String.valueOf(pinBlock.charAt(1)), 16);
                    String maskedPan = pan.substring(0,pan.length()-1);
                    maskedPan = "0000"+maskedPan.substring(pan.length()-13);

                    // Each digit is the block nibble XOR the PAN-field nibble at the same index.
                    // For example, PAN 4111111111111111 gives 0000111111111111, and block 041225
                    // decodes to 1234.
                    for (int j = 2; j < 2+pinLength; j++) {
                        int n = Integer.parseInt(String.valueOf(pinBlock.charAt(j)), 16);
                        int p = Integer.parseInt(String.valueOf(maskedPan.charAt(j)), 16);
                        int x = n ^ p;
                        pin += x;
                    }
                    return pin;
                }
            };
            LocalBroadcastManager.getInstance(context).registerReceiver(paymentBroadcastReceiver, new IntentFilter("mx.com.evvelor.blueadquira.PINACTION"));
        }
        catch(RuntimeException e){
            System.out.println("Error en readCvv");
            e.printStackTrace();
            throw e;
        }
    }
}
