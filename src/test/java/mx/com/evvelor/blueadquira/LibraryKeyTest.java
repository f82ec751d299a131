/*
 * Tests the acquirer key exchange. RequestPublicKey produces a 3DES key, keeps it in the
 * eglobalfacade preferences and hands it out encrypted. InjectKey takes the acquirer's answer,
 * checks it, and loads the resulting key and KSN into the pinpad. The helpers here play the
 * acquirer: they read the kept key back and build the encrypted new key, its check value and its
 * CRC32 the way InjectKey expects them. RequestPublicKey and rejected answers report at once,
 * while an accepted answer reports later through InjectKeyResponse after the pinpad has been
 * loaded.
 */
package mx.com.evvelor.blueadquira;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.EglobalKeyExchange;
import mx.com.evvelor.blueadquira.util.StringUtil;
import mx.com.evvelor.mpospinpad.Mpospinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LibraryKeyTest {

    /**
     * Passed to InjectKey and expected to arrive unchanged in the pinpad's slot 1.
     */
    private static final String KSN = "FFFF1234567890E00000";
    /**
     * run must be initialised before mpospinpad, which is built from run.host.app.
     */
    private final PinpadRun run = new PinpadRun();
    private final ListenerLog log = new ListenerLog();
    private final Mpospinpad mpospinpad = new Mpospinpad(log, run.host.app);

    @After
    public void tearDown() {
        run.host.shutdown();
    }

    private static byte[] tripleDes(byte[] key, byte[] data) throws Exception {
        return PinpadRun.tripleDes(Cipher.ENCRYPT_MODE, key, data);
    }

    private static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        // Uppercase and zero-padded to eight hex digits, so a CRC of 0xABCD becomes 0000ABCD, the
        // form the library's CRCs are compared in.
        return String.format("%08X", crc.getValue());
    }

    /** The exchanged 3DES key, which the library keeps for the acquirer's answer. */
    private byte[] exchangedKey() {
        // Only meaningful after RequestPublicKey, which is what stores lastGenerated.
        return Base64.decode(run.host.app.getSharedPreferences("eglobalfacade", Context.MODE_PRIVATE)
                .getString("lastGenerated", null), Base64.DEFAULT);
    }

    /** The acquirer's answer: key, check value and CRC32 of a new key under the exchanged one. */
    private String[] answer(byte[] newKey) throws Exception {
        String key = StringUtil.toHexString(tripleDes(exchangedKey(), newKey), false);
        // The check value is the first three bytes of newKey's encryption of sixteen zero bytes:
        // six hex digits.
        String checkValue = StringUtil.toHexString(Arrays.copyOf(tripleDes(newKey, new byte[16]), 3), false);
        // The order matches InjectKey's key, check value and CRC arguments.
        return new String[] { key, checkValue, crc32(key) };
    }

    @Test
    public void requestPublicKeyGivesTheEncryptedRandomKey() throws Exception {
        // The answer is synchronous, so the log is read right after the call.
        mpospinpad.RequestPublicKey("NORMAL");
        EglobalKeyExchange exchange = (EglobalKeyExchange) log.last();
        assertEquals(0, log.lastStatus().getStatusCode());
        String encrypted = exchange.getEncrypt().replace(" ", "");
        // After removing spaces the text is 256 hex digits (128 bytes), and the CRC covers that
        // stripped text.
        assertEquals(256, encrypted.length());
        assertEquals(crc32(encrypted), exchange.getCrc32());
        // The check value proves the handed-out key is the one kept in preferences.
        assertEquals(StringUtil.toHexString(Arrays.copyOf(tripleDes(exchangedKey(), new byte[16]), 3)),
                exchange.getCheckValue());
        assertEquals("BCMER001", exchange.getKeyName());
        assertEquals("01", exchange.getPadding());

        mpospinpad.RequestPublicKey("DEPARTAMENTAL");
        // Each card type has its own key name.
        assertEquals("CARSO001", ((EglobalKeyExchange) log.last()).getKeyName());
    }

    @Test
    public void injectedKeyReachesThePinpadAndACardReadDecrypts() throws Exception {
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        mpospinpad.RequestPublicKey("NORMAL");
        byte[] newKey = new byte[16];
        new SecureRandom().nextBytes(newKey);
        String[] answer = answer(newKey);
        mpospinpad.InjectKey(answer[0], KSN, answer[1], "00", answer[2], "NORMAL");
        run.await(() -> log.calls.contains("InjectKeyResponse"));
        assertEquals(0, log.lastStatus().getStatusCode());
        // Slot 1 of the pinpad receives both the new key and the KSN.
        assertArrayEquals(newKey, run.pinpad.ipeks.get(1));
        assertArrayEquals(StringUtil.hexStringToBytes(KSN), run.pinpad.ksns.get(1));

        // Issued after InjectKeyResponse arrived, so this read runs under the newly injected key.
        mpospinpad.Read(100.00f, "NORMAL", "VENTA", "CHIP");
        run.await(() -> log.calls.contains("ReadEMVResponse"));
        assertEquals(PinpadRun.PAN, ((EMV) log.last()).getUnMaskedPan());
        // the key went in twice (usage 1, then 0), and the listener heard once, after the second
        assertEquals(4, run.pinpad.frameTypes.stream().filter(t -> t == 0x49).count());
        assertEquals(1, log.calls.stream().filter("InjectKeyResponse"::equals).count());
    }

    @Test
    public void aBadAnswerOrAPinpadRefusalIsReported() throws Exception {
        mpospinpad.RequestPublicKey("NORMAL");
        String[] answer = answer(new byte[16]);
        // no pinpad connected yet: the key can't go in
        mpospinpad.InjectKey(answer[0], KSN, answer[1], "00", answer[2], "NORMAL");
        // Reported synchronously, with the same message as a pinpad refusal.
        assertEquals("Error al Inyectar Llave", log.lastStatus().getStatusMessage());
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        mpospinpad.InjectKey(answer[0], KSN, answer[1], "05", answer[2], "NORMAL");
        mpospinpad.InjectKey(answer[0], KSN, answer[1], "00", "00000000", "NORMAL");
        mpospinpad.InjectKey(answer[0], KSN, "000000", "00", answer[2], "NORMAL");
        // Worked count: RequestPublicKey, the failed injection and Connect give statuses 0-2. The
        // three bad answers (response code 05, wrong CRC, wrong check value) give 3-5, each
        // rejected synchronously before anything reaches the pinpad.
        assertEquals(6, log.statuses.size());
        for (int i = 3; i < 6; i++) {
            assertEquals(1, log.statuses.get(i).getStatusCode());
            assertEquals("Error proveniente de Eglobal", log.statuses.get(i).getStatusMessage());
        }

        run.pinpad.injectionResult = 5;
        mpospinpad.InjectKey(answer[0], KSN, answer[1], "00", answer[2], "NORMAL");
        // Worked count: the six calls above plus this injection make 7, and the pinpad's refusal
        // code 5 reports the injection error.
        run.await(() -> log.calls.size() == 7);
        assertEquals("Error al Inyectar Llave", log.lastStatus().getStatusMessage());
    }
}
