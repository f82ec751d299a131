/*
 * Sets up a Robolectric run with one paired pinpad that holds a single magnetic-stripe card, and
 * gives tests helpers to start the app connected, click views, read the latest dialog, capture
 * local broadcasts, run 3DES and wait on conditions. The constructor builds the pinpad from the
 * fixed IPEK and KSN, gives it the card and pairs it with the host before any activity is
 * launched, so the app finds the device among the bonded ones when startConnected opens the
 * picker.
 */
package mx.com.evvelor.blueadquira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.robolectric.shadows.ShadowAlertDialog;

import mx.com.evvelor.stubs.AndroidHost;
import mx.com.evvelor.stubs.PinpadStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A run of the app or the library with the pinpad stand-in paired, holding a plain (service code
 * 101) card whose DUKPT key is the one EglobalFacade.TEST stores.
 */
public class PinpadRun {

    public static final String IPEK = "6ac292faa1315b4d858ab3a3d7d5933a";
    public static final String PAN = "4152313000000001";

    public final AndroidHost host = new AndroidHost();
    public final PinpadStandIn pinpad;

    public PinpadRun() {
        try {
            // Hex.decodeHex throws a checked exception, so it is wrapped here to let the final
            // field be assigned in the constructor.
            pinpad = new PinpadStandIn("BlueBamboo P25", "00:11:22:33:44:55", Hex.decodeHex(IPEK),
                    "FFFF9876543210E00000");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Track 1 keeps its leading format code but carries no sentinels; the pinpad adds the
        // start and end sentinels when it reads the tracks out.
        pinpad.card = new PinpadStandIn.Card("B" + PAN + "^PEREZ/JUAN^25121010000000000000",
                PAN + "=25121010000000000", "PEREZ/JUAN");
        host.pair(pinpad);
    }

    /** Launches MainActivity and picks the pinpad in PickABT, as a user does at start. */
    public MainActivity startConnected() {
        MainActivity main = host.launch(MainActivity.class);
        host.run();
        // Picks the first item of the latest dialog, the device list the picker shows; the second
        // run then starts the service and waits for its connect outcome.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.run();
        return main;
    }

    public void click(Activity activity, int button) {
        activity.findViewById(button).performClick();
    }

    public AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Collects the local broadcasts of an action. */
    public List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<>();
        // The list only fills as the main looper is idled, so read it after host.idle or await;
        // the receiver is never unregistered, and is dropped only when the next AndroidHost clears
        // LocalBroadcastManager's instance.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** 3DES ECB with a 16-byte key used as K1 K2 K1, as the acquirer works. */
    public static byte[] tripleDes(int mode, byte[] key, byte[] data) throws Exception {
        // Copying to 24 bytes zero-fills bytes 16 to 23, which the next line overwrites with K1 to
        // give K1 K2 K1; with NoPadding, data must be a whole number of 8-byte blocks or doFinal
        // throws.
        byte[] desKey = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, desKey, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(desKey, "DESede"));
        return cipher.doFinal(data);
    }

    public void await(java.util.function.BooleanSupplier condition) {
        // Fails the test when host.idleUntil gives up after its five-second limit without the
        // condition holding.
        assertTrue("timed out", host.idleUntil(condition));
    }
}
