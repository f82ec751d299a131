/*
 * Exercises the Mpospinpad library from a payment app's side. Each test calls the library with a
 * ListenerLog as its listener, lets the work finish, then checks the callbacks the log recorded
 * and what the pinpad in PinpadRun received. Answers arrive asynchronously, so a test either
 * drains the host with run.host.run() or idle(), or polls with run.await until the log or the
 * pinpad shows the change. Card reads need connect() first, which stores the pinpad's key through
 * EglobalFacade and opens the link. Encrypted tracks are checked by decrypting them here under the
 * DUKPT data key for the returned KSN, and Global's statics carry connection and card-type state
 * between calls.
 */
package mx.com.evvelor.blueadquira;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.EglobalFacade;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.blueadquira.util.DUKPT;
import mx.com.evvelor.blueadquira.util.StringUtil;
import mx.com.evvelor.mpospinpad.Mpospinpad;
import mx.com.evvelor.mpospinpad.PrintData;
import mx.com.evvelor.stubs.PinpadStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryCardTest {

    /**
     * Status message the library gives when a card's BIN does not belong to the requested card
     * type. It is compared as this exact escaped text, so it must match the library's string
     * character for character.
     */
    private static final String REJECTED = "Tarjeta no v\u00c3\u0192\u00c2\u00a1lida";
    /**
     * Order matters: mpospinpad is built from run.host.app, so run must be initialised above it.
     * JUnit makes a new instance per test, so every test gets its own pinpad, log and library
     * object.
     */
    private final PinpadRun run = new PinpadRun();
    private final ListenerLog log = new ListenerLog();
    private final Mpospinpad mpospinpad = new Mpospinpad(log, run.host.app);

    @After
    public void tearDown() {
        // Runs even when a test fails, so the host's work and services do not carry into the next
        // test.
        run.host.shutdown();
    }

    /** Connects after the app stored the pinpad's DUKPT key for both card types. */
    private void connect() throws Exception {
        // Global.cardType is static and is set before each facade call so each call works under
        // that type. After the loop it stays DEPARTAMENTAL, which is harmless because Read passes
        // its own type.
        for (String type : new String[] { "NORMAL", "DEPARTAMENTAL" }) {
            Global.cardType = type;
            new EglobalFacade(true, run.host.app, "", "", "").TEST(null);
        }
        // Connect answers through ConnectionResponse. run() drains the queued connection work so
        // the status can be read right away; 0 means connected, and the Disconnect test shows 1
        // afterwards.
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        assertEquals(0, log.lastStatus().getStatusCode());
    }

    private void read(String type, String method) throws Exception {
        // A read ends with a listener callback, so the test waits until the call count grows past
        // its value before the read. It returns on the first new callback.
        int before = log.calls.size();
        mpospinpad.Read(100.00f, type, "VENTA", method);
        run.await(() -> log.calls.size() > before);
    }

    /** The acquirer's view of a re-encrypted block: 3DES ECB under the DUKPT data key of the KSN. */
    private static String clear(String ksn, String hex) throws Exception {
        // Both the KSN and the IPEK arrive as hex. Each read returns its own KSN, so the key is
        // derived again per block rather than cached.
        byte[] key = DUKPT.GetDataKey(StringUtil.hexStringToBytes(ksn), StringUtil.hexStringToBytes(PinpadRun.IPEK));
        return StringUtil.toHexString(PinpadRun.tripleDes(Cipher.DECRYPT_MODE, key, StringUtil.hexStringToBytes(hex)), false);
    }

    @Test
    public void connectAgainDisconnectsAndDisconnectStopsTheService() throws Exception {
        connect();
        // Connecting while already connected ends the link instead of opening a second one, and
        // clears btConnected.
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        assertEquals("DISCONNECTED", log.lastStatus().getStatusMessage());
        assertFalse(Global.btConnected);
        // A third Connect reopens the link, and the serial number coming back proves the link
        // carries traffic.
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        assertEquals(0, log.lastStatus().getStatusCode());
        mpospinpad.PinPad("serialNumber");
        run.await(() -> "BB-SN-00421".equals(log.last()));
        // Disconnect also reports through ConnectionResponse, this time with status code 1.
        mpospinpad.Disconnect();
        run.host.run();
        assertEquals(1, log.lastStatus().getStatusCode());
        assertFalse(Global.btConnected);
    }

    @Test
    public void aFailedConnectionReportsDisconnected() throws Exception {
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        mpospinpad.Disconnect();
        run.host.run();
        mpospinpad.Connect("not a mac address");
        run.host.run();
        // One ConnectionResponse each for the good connect, the disconnect and the failed connect.
        // A malformed address still answers the listener with DISCONNECTED and shows a toast.
        assertEquals(Arrays.asList("ConnectionResponse", "ConnectionResponse", "ConnectionResponse"), log.calls);
        assertEquals("DISCONNECTED", log.lastStatus().getStatusMessage());
        assertFalse(Global.btConnected);
        assertEquals("Falla en conexi\u00f3n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinpadAnswersItsSerialNumberAndMac() throws Exception {
        connect();
        mpospinpad.PinPad("serialNumber");
        run.await(() -> log.calls.contains("PinPadResponse"));
        assertEquals("BB-SN-00421", log.last());
        mpospinpad.PinPad("macAddress");
        // Searches all results rather than the last one, since the answer only has to arrive at
        // some point.
        run.await(() -> log.results.contains("00:11:22:33:44:55"));
        // Counting frames shows that "firmware" is not forwarded: no frame reaches the pinpad.
        // idle() lets any queued work run first so the count is final.
        int frames = run.pinpad.frameTypes.size();
        mpospinpad.PinPad("firmware");
        run.host.idle();
        assertEquals(frames, run.pinpad.frameTypes.size());
    }

    @Test
    public void chipReadGivesTheCardReEncrypted() throws Exception {
        connect();
        read("NORMAL", "CHIP");
        EMV emv = (EMV) log.last();
        assertEquals(0, log.lastStatus().getStatusCode());
        assertEquals(PinpadRun.PAN, emv.getUnMaskedPan());
        assertEquals("415231******0001", emv.getMaskedPan());
        // Worked numbers: the mask 6+6+4 gives a 16-digit PAN, and 16 digits plus a 32-digit
        // suffix make 48 hex digits, which are three 8-byte 3DES blocks once decrypted.
        assertEquals(PinpadRun.PAN + "D25121010000000000FFFFFFFFFFFFFF", clear(emv.getKSN(), emv.getTrackII()));
        // 34 counts the PAN (16), the D separator and the 17 digits after it (16 + 1 + 17). The 14
        // trailing F padding digits are not counted.
        assertEquals(34, (int) emv.getTrackIILength());
        // The CRC is taken over the hex text of track II, not its bytes, and the library's value
        // is uppercase.
        assertEquals(new EglobalFacade(true, run.host.app, "", "", "").getCrc32(emv.getTrackII().getBytes()).toUpperCase(),
                emv.getCrc32());
        // EMV tag 9F02 with length 06 holds the amount in cents: 100.00 becomes 000000010000.
        assertTrue(emv.getTLV().contains("9F0206000000010000"));
        // A chip read through the library uses key index 1 on the pinpad.
        assertTrue(run.pinpad.emvCommands.get(run.pinpad.emvCommands.size() - 1).contains("&KeyIndex=1&"));
    }

    @Test
    public void chipReadFollowsTheBinRules() throws Exception {
        connect();
        // A departamental BIN. The cardholder name asserted below is the third field, which
        // differs from the track-1 name, so the name comes from that field.
        run.pinpad.card = new PinpadStandIn.Card("B6060301234567894^TIENDA/ANA^2512101", "6060301234567894=2512101000", "TIENDA/ANA & CIA");
        read("DEPARTAMENTAL", "CHIP");
        assertEquals("6060301234567894", ((EMV) log.last()).getUnMaskedPan());
        assertEquals("TIENDA/ANA & CIA", ((EMV) log.last()).getCardholderName());
        read("NORMAL", "CHIP");
        // The same departamental card read as NORMAL is refused by its BIN, with no result object.
        assertEquals(REJECTED, log.lastStatus().getStatusMessage());
        assertNull(log.last());

        // a third chip read on the same Mpospinpad would fall back to a swipe: a new one starts afresh
        run.pinpad.card = new PinpadStandIn.Card("B" + PinpadRun.PAN + "^PEREZ/JUAN^2512101", PinpadRun.PAN + "=2512101000", "PEREZ/JUAN");
        new Mpospinpad(log, run.host.app).Read(100.00f, "DEPARTAMENTAL", "VENTA", "CHIP");
        // Worked count: connect() gave one callback, the two reads above two more, and this read
        // the fourth.
        run.await(() -> log.calls.size() == 4);
        assertEquals(REJECTED, log.lastStatus().getStatusMessage());
        // After refusing the card, the library closes the transaction on the pinpad with a
        // Confirmation command.
        run.await(() -> run.pinpad.emvCommands.get(run.pinpad.emvCommands.size() - 1).startsWith("Command=Confirmation"));
    }

    @Test
    public void aFinishedReadIgnoresLaterPinpadErrors() throws Exception {
        connect();
        read("NORMAL", "CHIP");
        // Digits the pinpad's keypad returns when the swipe below asks for the CVV.
        run.pinpad.keypadDigits = "123";
        read("NORMAL", "BANDA");
        int calls = log.calls.size();
        // Pinpad errors are broadcast with this action whatever the listener sees. Registering
        // before Print catches the printer fault's broadcast.
        List<Intent> errors = run.listen("mx.com.evvelor.blueadquira.BBACTION");
        run.pinpad.printerFault = 3;
        PrintData ticket = new PrintData();
        ticket.setLineaImpresion("TOTAL 100.00");
        mpospinpad.Print(ticket);
        run.await(() -> errors.stream().anyMatch(e -> "3".equals(e.getStringExtra("bbErrorCode"))));
        // The fault arrives after both reads ended, and it must not produce another listener
        // callback.
        assertEquals(calls, log.calls.size());
    }

    @Test
    public void withoutAPinpadAReadFailsAtOnce() throws Exception {
        mpospinpad.Read(100.00f, "NORMAL", "VENTA", "CHIP");
        mpospinpad.Read(100.00f, "NORMAL", "VENTA", "BANDA");
        // With no connection each read fails immediately, through its own callback for the chosen
        // method, so no await is needed.
        assertEquals(Arrays.asList("ReadEMVResponse", "ReadMSREResponse"), log.calls);
        assertEquals("Pinpad desconectada", log.lastStatus().getStatusMessage());
        assertNull(log.last());
    }

    @Test
    public void severalApplicationsAreOfferedAndTheChosenOneIsRead() throws Exception {
        connect();
        run.pinpad.card.applications.addAll(Arrays.asList("VISA CREDITO", "VISA DEBITO"));
        read("NORMAL", "CHIP");
        // Code 333 means the card offered several applications and the read waits for a choice.
        assertEquals(333, log.lastStatus().getStatusCode());
        Map<Integer, String> applications = ((EMV) log.last()).getApplications();
        // Applications are numbered from 1 in the order the card lists them, which is the number
        // selectApplication takes.
        assertEquals("{1=VISA CREDITO, 2=VISA DEBITO}", applications.toString());
        int before = log.calls.size();
        mpospinpad.selectApplication(2);
        run.await(() -> log.calls.size() > before);
        assertEquals(0, log.lastStatus().getStatusCode());
        assertEquals("VISA DEBITO", ((EMV) log.last()).getApplicationLabel());
    }

    @Test
    public void aRefusedChipFailsTwiceThenFallsBackToASwipe() throws Exception {
        connect();
        // The chip answers every read with this refusal code.
        run.pinpad.card.refusedCode = "6";
        // Needed because the fallback swipe asks for a CVV.
        run.pinpad.keypadDigits = "123";
        read("NORMAL", "CHIP");
        assertEquals("Error al realizar lectura", log.lastStatus().getStatusMessage());
        // The first two refused chip reads each report an error. Only the third one goes to the
        // magnetic stripe.
        read("NORMAL", "CHIP");
        assertEquals("Error al realizar lectura", log.lastStatus().getStatusMessage());
        read("NORMAL", "CHIP");
        assertEquals("ReadMSREResponse", log.calls.get(log.calls.size() - 1));
        assertTrue(((MSRE) log.last()).getFallback());
    }

    @Test
    public void swipeAsksTheCvvAndReEncryptsTheTracks() throws Exception {
        connect();
        run.pinpad.keypadDigits = "123";
        read("NORMAL", "BANDA");
        MSRE msre = (MSRE) log.last();
        assertEquals(0, log.lastStatus().getStatusCode());
        // The CVV prompt shows up as a frame of type 0x4D. The departamental swipe in the next
        // test never sends one.
        assertTrue(run.pinpad.frameTypes.contains((byte) 0x4D));
        assertEquals(PinpadRun.PAN, msre.getUnMaskedPan());
        assertEquals(3, msre.getCvvLength());
        // Unlike the chip read, the swipe puts the entered CVV into the padding: the four F digits
        // are followed by 123 and then seven more F.
        assertEquals(PinpadRun.PAN + "D25121010000000000FFFF123FFFFFFF", clear(msre.getKsnData(), msre.getTrackII()));
        // The swipe's CRC covers track II followed by track I, as one string.
        assertEquals(new EglobalFacade(true, run.host.app, "", "", "").getCrc32((msre.getTrackII() + msre.getTrackI()).getBytes()).toUpperCase(),
                msre.getTracksEglobalCrc32());
    }

    @Test
    public void swipeSendsChipCardsToTheChipAndFollowsTheBinRules() throws Exception {
        connect();
        // Service code 201 (after expiry 2512): a leading 2 marks a chip card, which the default
        // card's 101 does not.
        run.pinpad.card = new PinpadStandIn.Card("B" + PinpadRun.PAN + "^PEREZ/JUAN^2512201", PinpadRun.PAN + "=2512201000", "PEREZ/JUAN");
        read("NORMAL", "BANDA");
        // The swipe is answered as a chip read instead.
        assertEquals("ReadEMVResponse", log.calls.get(log.calls.size() - 1));

        run.pinpad.card = new PinpadStandIn.Card("B6060301234567894^TIENDA/ANA^2512101", "6060301234567894=2512101000", "TIENDA/ANA");
        read("DEPARTAMENTAL", "BANDA");
        // A departamental swipe asks no CVV: its length is 0 and no 0x4D frame was sent during the
        // whole test.
        assertEquals(0, ((MSRE) log.last()).getCvvLength());
        assertFalse(run.pinpad.frameTypes.contains((byte) 0x4D));
        read("NORMAL", "BANDA");
        assertEquals(REJECTED, log.lastStatus().getStatusMessage());
    }

    @Test
    public void confirmAndDeclineCloseTheTransaction() throws Exception {
        connect();
        read("NORMAL", "CHIP");
        // Authorization code 123456 with response code 00 approves the transaction.
        mpospinpad.Confirm("123456", "", "", "00");
        run.await(() -> "OK".equals(Global.globalEMV.getConfirmationStatus()));
        // The last command is the closing one, so the online authorization is the one before it.
        // The amount goes to the pinpad in cents.
        String online = run.pinpad.emvCommands.get(run.pinpad.emvCommands.size() - 2);
        assertTrue(online, online.startsWith("Command=AuthorizeOnline&AuthorizedAmount=10000&AuthorizationCode=123456&ResponseCode=00&TerminalID=TERM0001"));
        // sent is the index of the first command sent after Decline.
        int sent = run.pinpad.emvCommands.size();
        mpospinpad.Decline();
        run.await(() -> run.pinpad.emvCommands.size() > sent);
        // Declining sends just a Confirmation carrying the terminal ID.
        assertEquals("Command=Confirmation&TerminalID=TERM0001", run.pinpad.emvCommands.get(sent));
    }

    /** One step of DUKPT's non-reversible key generation, as ANSI X9.24 gives it. */
    private static byte[] nonReversibleStep(byte[] key, byte[] register) throws Exception {
        byte[] next = new byte[16];
        // Each pass makes one 8-byte half of the new key. The register is XORed with the key's
        // right half, DES-encrypted under its left half, and XORed with the right half again.
        for (int half = 0; half < 2; half++) {
            byte[] k = key.clone();
            // Only the first half uses the key variant with bytes 0-3 and 8-11 XORed with 0xC0.
            // The second half's empty array leaves the key unchanged.
            for (int i : half == 0 ? new int[] { 0, 1, 2, 3, 8, 9, 10, 11 } : new int[0]) {
                k[i] ^= (byte) 0xC0;
            }
            byte[] in = new byte[8];
            for (int i = 0; i < 8; i++) {
                in[i] = (byte) (register[i] ^ k[8 + i]);
            }
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 8), "DES"));
            byte[] out = des.doFinal(in);
            for (int i = 0; i < 8; i++) {
                next[half * 8 + i] = (byte) (out[i] ^ k[8 + i]);
            }
        }
        return next;
    }

    @Test
    public void dukptKeyTakesTheCounterBitsOneAtATime() throws Exception {
        byte[] ipek = StringUtil.hexStringToBytes(PinpadRun.IPEK);
        byte[] ksn = StringUtil.hexStringToBytes("FFFF9876543210E00300");
        // The register is the KSN's last eight bytes. Here the counter bits are 0x300, which sit
        // in register byte 6 as 0x03.
        byte[] register = Arrays.copyOfRange(ksn, 2, 10);
        // The derivation takes the set counter bits from the highest down. The first step uses
        // only 0x200 (byte 6 = 0x02), the second adds 0x100 (byte 6 = 0x03), and the result must
        // equal GetDUKPTKey.
        register[6] = 0x02;
        byte[] key = nonReversibleStep(ipek, register);
        register[6] = 0x03;
        assertArrayEquals(nonReversibleStep(key, register), DUKPT.GetDUKPTKey(ksn, ipek));
    }

    @Test
    public void dukptSelfCheckDecryptsItsSampleTrack() throws Exception {
        Global.cardType = "NORMAL";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is restored in finally, so a failing TEST call does not leave later tests
        // writing into this buffer.
        PrintStream console = System.out;
        System.setOut(new PrintStream(out));
        try {
            new EglobalFacade(true, run.host.app, "", "", "").TEST(null);
        } finally {
            System.setOut(console);
        }
        // TEST prints its decrypted sample track, so finding it in the output shows the decryption
        // ran correctly.
        assertTrue(out.toString().contains("%B4931620430477738^DE SIMONE CASARSA/FERNANDO^1410201"));
    }
}
