/*
 * Runs one chip-card read the way a payment app would: it pairs a PinpadStandIn loaded with a
 * card, opens an Mpospinpad connection and asks for a read. The class is its own
 * MpospinpadListener, so answers come back through the callbacks below. ReadEMVResponse stores the
 * result in card, and the test waits on that field before shutting the host down.
 */
package mx.com.evvelor.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.EglobalFacade;
import mx.com.evvelor.blueadquira.primitives.EglobalKeyExchange;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.mpospinpad.Mpospinpad;
import mx.com.evvelor.mpospinpad.MpospinpadListener;
import mx.com.evvelor.mpospinpad.Status;
import mx.com.evvelor.stubs.AndroidHost;
import mx.com.evvelor.stubs.PinpadStandIn;

/**
 * A payment app's use of the library: connect to the pinpad (the stand-in) and read a chip card.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample implements MpospinpadListener {

    /**
     * Written only by ReadEMVResponse and polled by the test; stays null until a non-null EMV
     * response arrives.
     */
    private EMV card;

    public static void main(String[] args) {
        // Lets the test run without a JUnit launcher: the exit status is 0 when every test passes
        // and 1 otherwise.
        System.exit(JUnitCore.runClasses(LibraryExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void connectAndReadAChipCard() throws Exception {
        AndroidHost host = new AndroidHost();
        Context context = host.app;
        String ipek = "6ac292faa1315b4d858ab3a3d7d5933a";
        PinpadStandIn pinpad = new PinpadStandIn("BlueBamboo P25", "00:11:22:33:44:55",
                org.apache.commons.codec.binary.Hex.decodeHex(ipek), "FFFF9876543210E00000");
        // The track 1 and track 2 strings carry the same account number, so the unmasked PAN
        // printed by ReadEMVResponse can be checked against either one.
        pinpad.card = new PinpadStandIn.Card("B4152313000000001^PEREZ/JUAN^25122010000000000000",
                "4152313000000001=25122010000000000", "PEREZ/JUAN");
        // Pairing happens before Mpospinpad is created, so Connect can reach the pinpad by its
        // MAC.
        host.pair(pinpad);
        // the app holds the same DUKPT key as the pinpad, as after a key injection
        Global.cardType = "NORMAL";
        new EglobalFacade(true, context, "", "", "").TEST(null);

        Mpospinpad mpospinpad = new Mpospinpad(this, context);
        mpospinpad.Connect(pinpad.mac);
        // The host runs between Connect and Read, so the work Connect started goes ahead before
        // the read request is made.
        host.run();
        mpospinpad.Read(100.00f, "NORMAL", "VENTA", "CHIP");
        // The condition turns true only when a non-null response has been stored; a null response
        // leaves card null.
        host.idleUntil(() -> card != null);
        host.shutdown();
    }

    public void ConnectionResponse(Status status) {
        System.out.println("ConnectionResponse: " + status.getStatusCode() + " " + status.getStatusMessage());
    }

    /**
     * Prints the card fields only for a non-null response but always stores it, so a failed read
     * replaces an earlier card with null.
     */
    public void ReadEMVResponse(EMV response, Status status) {
        System.out.println("ReadEMVResponse: status " + status.getStatusCode() + " " + status.getStatusMessage());
        if (response != null) {
            System.out.println("  PAN " + response.getUnMaskedPan() + " (" + response.getMaskedPan() + ")");
            System.out.println("  TrackII " + response.getTrackII() + " length " + response.getTrackIILength());
            System.out.println("  CRC32 " + response.getCrc32() + ", KSN " + response.getKSN());
            System.out.println("  TLV " + response.getTLV());
        }
        card = response;
    }

    /**
     * The remaining callbacks only log; the test waits on nothing they deliver.
     */
    public void ReadMSREResponse(MSRE response, Status status) {
        System.out.println("ReadMSREResponse: " + status.getStatusCode() + " " + status.getStatusMessage());
    }

    public void RequestPublicKeyResponse(EglobalKeyExchange response, Status status) {
        System.out.println("RequestPublicKeyResponse: " + status.getStatusCode());
    }

    public void InjectKeyResponse(Status status) {
        System.out.println("InjectKeyResponse: " + status.getStatusCode());
    }

    public void PinPadResponse(String text) {
        System.out.println("PinPadResponse: " + text);
    }
}
