/*
 * Starts the app under Robolectric through AndroidHost: launch starts an activity, pair sets the
 * paired device and run lets pending work finish, so each test pairs, launches, then runs before
 * it checks dialogs, toasts or Global.
 */
package mx.com.evvelor.blueadquira;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.stubs.AndroidHost;
import mx.com.evvelor.stubs.PinpadStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the host is always shut down.
        host.shutdown();
    }

    @Test
    public void mainActivityShowsItsButtonsAndHandsOverToPickABT() {
        MainActivity main = host.launch(MainActivity.class);
        assertEquals("Leer banda", ((Button) main.findViewById(R.id.btReadMS)).getText().toString());
        assertEquals("100.00", ((android.widget.EditText) main.findViewById(R.id.campoIn1)).getText().toString());
        // MainActivity starts PickABT by itself at launch, which shows up here as the next started
        // activity.
        assertEquals(PickABT.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingThePairedPinpadConnectsIt() {
        PinpadStandIn pinpad = new PinpadStandIn("BlueBamboo P25", "00:11:22:33:44:55",
                new byte[16], "FFFF9876543210E00000");
        host.pair(pinpad);
        host.launch(MainActivity.class);
        host.run();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Seleccione un pinpad", shadowOf(picker).getTitle().toString());
        // Choosing the first item starts the connection; the second run lets it finish before
        // Global and BlueToothService are read.
        shadowOf(picker).clickOnItem(0);
        host.run();
        assertTrue(Global.btConnected);
        assertEquals("00:11:22:33:44:55", Global.DEVICE_MAC);
        assertTrue(BlueToothService.isreceive);
    }

    @Test
    public void withoutAPairedDeviceItSaysSo() {
        // pair(null) leaves no paired device, which the app reports in a toast.
        host.pair(null);
        host.launch(MainActivity.class);
        host.run();
        assertEquals("No hay dispositivos pareados", ShadowToast.getTextOfLatestToast());
    }
}
