/*
 * Drives the app's own screens and its Bluetooth service under Robolectric. Tests launch an
 * activity through run.host, click its buttons and pick from the pinpad dialog, then check toasts,
 * status text, broadcast intents and what the pinpad in PinpadRun was sent. Most tests start from
 * run.startConnected(); the rest connect through a dialog. The EMV tests read the pinpad's command
 * log, the PIN test decrypts the returned PIN block, and the internet test points the JVM's HTTP
 * client at a local socket. Global statics such as btConnected and amount carry state between
 * screens and the service.
 */
package mx.com.evvelor.blueadquira;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.BAPinpad;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.util.DUKPT;
import mx.com.evvelor.blueadquira.util.StringUtil;
import mx.com.evvelor.stubs.PinpadStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final PinpadRun run = new PinpadRun();

    @After
    public void tearDown() {
        run.host.shutdown();
    }

    @Test
    public void connectFromTheMainScreen() {
        MainActivity main = run.host.launch(MainActivity.class);
        // Without a connection, btConnect2 opens a picker. Item 0 is the pinpad, and run() lets
        // its connection finish.
        run.click(main, R.id.btConnect2);
        assertEquals("Pick a pinpad", shadowOf(run.dialog()).getTitle().toString());
        shadowOf(run.dialog()).clickOnItem(0);
        run.host.run();
        assertTrue(Global.btConnected);
        assertEquals("Conectado a BlueBamboo P25", ((TextView) main.findViewById(R.id.textStatus)).getText().toString());
    }

    @Test
    public void showAMessageOnThePinpad() {
        MainActivity main = run.startConnected();
        ((EditText) main.findViewById(R.id.campoIn1)).setText("Hola mundo");
        // btButton sends campoIn1's text to the pinpad, which records each message exactly as it
        // received it.
        run.click(main, R.id.btButton);
        run.await(() -> !run.pinpad.displayed.isEmpty());
        assertEquals("\nMensaje:\nHola mundo\n", run.pinpad.displayed.get(0));
    }

    @Test
    public void plainSwipeShowsTheTracks() {
        MainActivity main = run.startConnected();
        run.click(main, R.id.btReadMS);
        run.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Hola "));
        // Rebuilds the text the pinpad returns: track 1 between % and ?, then track 2 between ;
        // and ?.
        String tracks = "%" + run.pinpad.card.track1 + "?;" + run.pinpad.card.track2 + "?";
        // The toast shows "Hola " followed by 26 characters, indexes 20 to 45 of that text.
        assertEquals("Hola " + tracks.substring(20, 46), ShadowToast.getTextOfLatestToast());
        assertEquals("Track 2\n;" + run.pinpad.card.track2 + "?\n", Global.msrTrack2);
        // A plain swipe sends exactly these two frames, in this order.
        assertEquals(Arrays.asList((byte) 79, (byte) 72), run.pinpad.frameTypes);

        // a blank stripe is shown once (the first swipe's receiver is gone), and the pinpad
        // still answers: then a stripe with track 2 alone
        int toasts = ShadowToast.shownToastCount();
        run.pinpad.card = new PinpadStandIn.Card(null, null, null);
        run.click(main, R.id.btReadMS);
        run.await(() -> ShadowToast.shownToastCount() > toasts);
        run.host.idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Hola ", ShadowToast.getTextOfLatestToast());
        // Worked numbers: ";" plus the 34-character track 2 plus "?" is 36 characters, so
        // substring(20) keeps the last 16.
        run.pinpad.card = new PinpadStandIn.Card(null, PinpadRun.PAN + "=25121010000000000", null);
        run.click(main, R.id.btReadMS);
        run.await(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals("Hola " + (";" + run.pinpad.card.track2 + "?").substring(20), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void encryptedSwipeShowsTheCardholder() {
        MainActivity main = run.startConnected();
        run.click(main, R.id.btMSREnc);
        run.await(() -> "PEREZ/JUAN".equals(ShadowToast.getTextOfLatestToast()));
        // The first nine characters are left out of the check. The amount appears as 100.0.
        assertEquals("\ndeslice tarjeta\n\nImporte:100.0", run.pinpad.displayed.get(0).substring(9));
        String name = StringUtil.toHexString("PEREZ/JUAN".getBytes());
        // The cardholder name, hex-encoded, must never appear in the MSRE log.
        assertTrue(ShadowLog.getLogsForTag("MSRE").stream().noneMatch(l -> l.msg.contains(name)));
    }

    @Test
    public void pinEntryGivesTheEncryptedPinBlock() throws Exception {
        MainActivity main = run.startConnected();
        run.pinpad.keypadDigits = "1234";
        // listen's list fills as matching broadcasts arrive, so it is registered before the click.
        List<Intent> pins = run.listen("mx.com.evvelor.blueadquira.PINACTION");
        List<Intent> status = run.listen("mx.com.evvelor.blueadquira.BBACTION");
        run.click(main, R.id.btPIN);
        run.await(() -> !pins.isEmpty());
        byte[] pin = ((BAPinpad) pins.get(0).getSerializableExtra(BAPinpad.class.getName())).getPin();
        // The returned bytes end with the 10-byte KSN. The 8-byte encrypted block sits just before
        // the byte at length-11, which is skipped.
        byte[] ksn = Arrays.copyOfRange(pin, pin.length - 10, pin.length);
        byte[] block = DUKPT.TDES_DecBamboo(Arrays.copyOfRange(pin, pin.length - 19, pin.length - 11),
                DUKPT.GetDataKeyPin(ksn, StringUtil.hexStringToBytes(PinpadRun.IPEK)));
        // XORing with the PAN field gives ISO 9564 format 0: 04 for four digits, the PIN 1234,
        // then F padding.
        assertEquals("041234FFFFFFFFFF", xorPan(StringUtil.toHexString(block, false)));
        assertEquals("PIN OK", status.get(0).getStringExtra("bbErrorMessage"));
    }

    private static String xorPan(String block) {
        byte[] b = StringUtil.hexStringToBytes(block);
        // Four zero digits, then PAN.substring(3, 15): for a 16-digit PAN, the 12 digits just
        // before the check digit.
        byte[] pan = StringUtil.hexStringToBytes("0000" + PinpadRun.PAN.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            b[i] ^= pan[i];
        }
        return StringUtil.toHexString(b, false);
    }

    @Test
    public void emvPurchaseIsConfirmed() {
        MainActivity main = run.startConnected();
        List<Intent> confirmations = run.listen("mx.com.evvelor.blueadquira.EMVCONFIRMATION");
        EditText amount = main.findViewById(R.id.campoIn1);
        amount.setText("");
        run.click(main, R.id.btEMV);
        // An empty amount is refused with a toast before any command reaches the pinpad.
        assertEquals("Invalid amount format!", ShadowToast.getTextOfLatestToast());
        amount.setText("100.00");
        // a purchase at 15:00 local time
        TimeZone zone = TimeZone.getDefault();
        // Hours to add to UTC to make it 15:00 locally. At UTC 20h, floorMod(-5, 24) is 19, which
        // becomes -5 below.
        int offset = Math.floorMod(15 - LocalTime.now(ZoneOffset.UTC).getHour(), 24);
        // Offsets above 11 are shifted down by 24, so the zone stays between UTC-12 and UTC+11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 11 ? offset - 24 : offset)));
        try {
            run.click(main, R.id.btEMV);
            run.await(() -> !confirmations.isEmpty());
        } finally {
            // Restored even on failure, so later tests keep the machine's zone.
            TimeZone.setDefault(zone);
        }
        EMV emv = (EMV) confirmations.get(0).getSerializableExtra(EMV.class.getName());
        assertEquals("OK", emv.getConfirmationStatus());
        // Global.amount holds cents: 100.00 is 10000.
        assertEquals(10000f, Global.amount, 0.001);
        // InitializeTransaction is sent twice, and the online authorization comes before the
        // closing Confirmation.
        assertEquals(Arrays.asList("GetTerminalID", "InitializeTransaction", "SetLanguage", "UpdateEmvParam",
                "InitializeTransaction", "Authorize", "AuthorizeOnline", "Confirmation"), commands());
        // Index 5 is Authorize in the sequence above. The main screen uses key index 8, not the
        // library's 1.
        String authorize = run.pinpad.emvCommands.get(5);
        assertTrue(authorize, authorize.contains("&TransactionType=VENTA&") && authorize.contains("&KeyIndex=8&"));
        assertTrue(authorize, authorize.startsWith("Command=Authorize&Amount=10000&"));
        // 16 is allowed too, because the UTC hour can roll over between setting the zone and the
        // pinpad receiving the time.
        assertTrue(authorize, authorize.matches(".*&TransactionTime=1[56].*"));
    }

    @Test
    public void offlineEmvPurchaseGoesStraightToConfirmation() {
        // Set before the screen starts, so the card never asks to go online.
        run.pinpad.card.online = false;
        MainActivity main = run.startConnected();
        List<Intent> confirmations = run.listen("mx.com.evvelor.blueadquira.EMVCONFIRMATION");
        run.click(main, R.id.btEMV);
        run.await(() -> !confirmations.isEmpty());
        assertEquals("Confirmation", commands().get(commands().size() - 1));
        assertFalse(commands().contains("AuthorizeOnline"));
    }

    private List<String> commands() {
        // Keeps only each command's name: "Command=Authorize&Amount=10000&..." becomes
        // "Authorize".
        return run.pinpad.emvCommands.stream().map(c -> c.replaceAll("Command=([A-Za-z]+).*", "$1")).toList();
    }

    @Test
    public void disconnectClosesTheSocket() {
        MainActivity main = run.startConnected();
        run.click(main, R.id.btUnplug);
        run.host.run();
        assertFalse(Global.btConnected);
        // The service's receive flag is cleared as well, not just the connection flag.
        assertFalse(BlueToothService.isreceive);
        assertEquals("Desconectado", ((TextView) main.findViewById(R.id.textStatus)).getText().toString());

        // Disconnected, btButton opens the picker instead of sending, and item 0 reconnects.
        run.click(main, R.id.btButton);
        shadowOf(run.dialog()).clickOnItem(0);
        run.host.run();
        ((EditText) main.findViewById(R.id.campoIn1)).setText("de nuevo aqui");
        // The second click, now connected, sends the new text.
        run.click(main, R.id.btButton);
        run.await(() -> !run.pinpad.displayed.isEmpty());
        assertEquals("\nMensaje:\nde nuevo aqui\n", run.pinpad.displayed.get(0));
    }

    @Test
    public void internetCheckShowsTheStreamOrLogsTheFailure() throws Exception {
        // the proxy the JVM's HTTP client is pointed at, on this machine: it answers the first
        // request; later ones it reads and hangs up on, so the failure never leaves the machine
        ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        // Filled by the server thread and read by the test thread, hence a copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        Thread server = new Thread(() -> {
            while (true) {
                // One connection at a time. try-with-resources closes each socket after handling,
                // which is the hang-up the later requests get.
                try (Socket client = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    requests.add(in.readLine());
                    // Reads up to the blank line that ends the headers before answering, so the
                    // reply never comes before the whole request.
                    while (!in.readLine().isEmpty()) {
                    }
                    if (requests.size() == 1) {
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    }
                } catch (IOException e) {
                    // accept throws once proxy is closed in finally, which ends the thread.
                    return;
                }
            }
        });
        server.start();
        // Standard JVM properties that route plain-HTTP URL connections through the given host and
        // port. They are cleared in finally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        try {
            MainActivity main = run.host.launch(MainActivity.class);
            run.click(main, R.id.btInetKit);
            run.host.run();
            // btInetKit starts SecondaryActivity, found here among the activities the host
            // launched.
            SecondaryActivity secondary = (SecondaryActivity) run.host.activities.stream()
                    .filter(a -> a instanceof SecondaryActivity).findFirst().get();
            TextView page = secondary.findViewById(R.id.textInet);
            run.click(secondary, R.id.btGoOnline);
            // A successful fetch writes the URL on the first line, then what the stream returned.
            run.await(() -> page.getText().toString().startsWith("http://www.google.com\n"));
            assertTrue(requests.get(0).startsWith("GET http://www.google.com"));

            // Emptied first, so the check below proves a failed fetch writes nothing and only
            // logs.
            page.setText("");
            run.click(secondary, R.id.btGoOnline);
            run.await(() -> ShadowLog.getLogsForTag("INET").stream().anyMatch(l -> l.msg.equals("IO Exception.")));
            assertEquals("", page.getText().toString());
            assertTrue(requests.get(1).startsWith("GET http://www.google.com"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.close();
        }
    }

    @Test
    public void scanListsTheFoundPinpads() {
        // The service must be running to receive the discovery broadcasts sent next.
        run.host.app.startService(new Intent(run.host.app, BlueToothService.class));
        run.host.run();
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(found).setName("P25 taller");
        run.host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        run.host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        run.host.idle();
        // contentlist is static on the service and holds the devices it collected, which the
        // adapter shows one per row.
        BlueToothAdapter adapter = new BlueToothAdapter(run.host.app, BlueToothService.contentlist);
        assertEquals(1, adapter.getCount());
        TextView row = (TextView) adapter.getView(0, null, new FrameLayout(run.host.app));
        // Each row is the name, a line break, then Mac: and the address.
        assertEquals("P25 taller\nMac:00:11:22:33:44:66", row.getText().toString());

        // restarted by Android after its process was killed, the service gets no intent and scans
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // A null intent with startId 2 is how Android delivers a sticky restart. The service must
        // start scanning anyway.
        Robolectric.buildService(BlueToothService.class).create().get().onStartCommand(null, 0, 2);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void adqBtPicksConnectsAndDisconnects() {
        AdqBT adq = run.host.launch(AdqBT.class);
        // pickABT shows the picker, and item 0 connects; DisconnectBT then clears btConnected.
        adq.pickABT();
        shadowOf(run.dialog()).clickOnItem(0);
        run.host.run();
        assertTrue(Global.btConnected);
        adq.DisconnectBT();
        run.host.run();
        assertFalse(Global.btConnected);

        // BlueToothMgmt scans and collects found devices. Of the two broadcast here only one is
        // listed, and picking it connects.
        adq.BlueToothMgmt();
        BluetoothDevice bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
        BluetoothDevice stranger = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        adq.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, stranger));
        adq.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded));
        adq.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        run.host.idle();
        assertEquals(1, run.dialog().getListView().getCount());
        shadowOf(run.dialog()).clickOnItem(0);
        run.host.run();
        assertTrue(Global.btConnected);
        BADisplay display = new BADisplay();
        display.setLine1("otra vez");
        // sendSocketMsg is static and writes to the open socket, so a display command from outside
        // the screen reaches the pinpad.
        BlueToothService.sendSocketMsg(display.createBADisplayCommand());
        run.await(() -> !run.pinpad.displayed.isEmpty());
    }

    @Test
    public void menusInflateAndTheResultDialogShows() {
        MainActivity main = run.host.launch(MainActivity.class);
        for (android.app.Activity screen : new android.app.Activity[] { main,
                run.host.launch(SecondaryActivity.class), run.host.launch(VoucherSim.class) }) {
            // The PopupMenu only supplies an empty Menu to inflate into. Each screen's menu holds
            // one item.
            Menu menu = new PopupMenu(screen, null).getMenu();
            assertTrue(screen.onCreateOptionsMenu(menu));
            assertEquals(1, menu.size());
        }
        run.click(main, R.id.btInetKit);
        // Hands the started activity's RESULT_OK back to the main screen, which answers with this
        // dialog.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        assertEquals("En onActivityResult", shadowOf(run.dialog()).getMessage().toString());
    }
}
