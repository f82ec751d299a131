/*
 * Robolectric tests of ticket, image, QR and signature printing through the VoucherSim and
 * FingerDrawActivity screens and through the Mpospinpad library, checking the exact bytes the
 * paired pinpad receives. Each test gets a fresh PinpadRun; most first call voucher(), which
 * connects through the picker before opening VoucherSim, so the service's socket already exists
 * when a print button is clicked. A test clicks, waits with run.await for the pinpad's printed
 * list, a broadcast or a dialog, and compares hex strings; tearDown stops the running services so
 * the pinpad's reader thread and the app's receive thread end before the next test.
 */
package mx.com.evvelor.blueadquira;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.util.StringUtil;
import mx.com.evvelor.blueadquira.view.FingerDrawingPad;
import mx.com.evvelor.mpospinpad.Mpospinpad;
import mx.com.evvelor.mpospinpad.PrintData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives Bitmap and the drawing cache real pixels, which the signature and
 * image tests read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {

    private final PinpadRun run = new PinpadRun();

    @After
    public void tearDown() {
        run.host.shutdown();
    }

    /**
     * Connecting first matters: without a connected service the print buttons open PickABT
     * instead, as printTextWithoutAPinpadOpensThePicker shows.
     */
    private VoucherSim voucher() {
        run.startConnected();
        return run.host.launch(VoucherSim.class);
    }

    private String printed(int index) {
        // The pinpad keeps each print frame's data without its type byte, so index 0 is the data
        // of the first print command it received.
        return StringUtil.toHexString(run.pinpad.printed.get(index), false);
    }

    @Test
    public void voucherScreenShowsTheCompanyAndTheAlignments() {
        VoucherSim voucher = run.host.launch(VoucherSim.class);
        assertEquals("EVVELOR MEXICO SA DE CV", ((android.widget.EditText) voucher.findViewById(R.id.razonSocial)).getText().toString());
        Spinner alignments = voucher.findViewById(R.id.spinServices);
        // Three alignment choices; selecting index 2 should show the right alignment, labelled
        // Derecha.
        assertEquals(3, alignments.getCount());
        alignments.setSelection(2);
        // Idling runs any selection callback posted to the main looper before the selected item is
        // read.
        run.host.idle();
        assertEquals("Derecha", alignments.getSelectedItem());
    }

    @Test
    public void printTextWithoutAPinpadOpensThePicker() {
        VoucherSim voucher = run.host.launch(VoucherSim.class);
        run.click(voucher, R.id.buttonPrintVoucher);
        // Without a connected service the click asks for PickABT; the test reads that recorded
        // start without running it through host.run.
        assertEquals(PickABT.class.getName(), shadowOf(run.host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printTextSendsTheTicket() {
        VoucherSim voucher = voucher();
        // Registered before the click so the status broadcast that follows the print cannot be
        // missed.
        List<Intent> status = run.listen("mx.com.evvelor.blueadquira.BBACTION");
        run.click(voucher, R.id.buttonPrintVoucher);
        run.await(() -> !status.isEmpty());
        // The ticket is a fixed six-byte settings prefix followed by the company text as ASCII,
        // compared in hex.
        assertEquals("1B21011B6400" + StringUtil.toHexString("EVVELOR MEXICO SA DE CV".getBytes(), false), printed(0));
        assertEquals("PRINT OK", status.get(0).getStringExtra("bbErrorMessage"));
    }

    @Test
    public void printImageSendsTheLogosFirstSector() {
        VoucherSim voucher = voucher();
        run.click(voucher, R.id.btnPrintImage);
        run.await(() -> !run.pinpad.printed.isEmpty());
        // sector 1 of 1 of a 96 x 48 monochrome BMP: 62 header bytes and 48 rows of 12 bytes
        assertTrue(printed(0).startsWith("1B58316677800101424D"));
        // 8 bytes of sector prefix, the 62-byte header and 48 rows of 12 bytes: 8 + 62 + 576 = 646
        // bytes in the single sector.
        assertEquals(8 + 62 + 48 * 12, run.pinpad.printed.get(0).length);
    }

    @Test
    public void printQrSendsItsText() {
        VoucherSim voucher = voucher();
        run.click(voucher, R.id.buttonPrintQR);
        run.await(() -> !run.pinpad.printed.isEmpty());
        // The byte 17 in hex is the text length: the company name has 23 characters.
        assertEquals("1D6B500503030000" + "17" + StringUtil.toHexString("EVVELOR MEXICO SA DE CV".getBytes(), false), printed(0));
    }

    @Test
    public void aPrinterFaultShowsItsMessageAndRetryPrintsAgain() {
        VoucherSim voucher = voucher();
        // The pinpad refuses the next print and keeps code 5 for the status request that follows,
        // then clears printerFault.
        run.pinpad.printerFault = 5;
        run.click(voucher, R.id.buttonPrintVoucher);
        run.await(() -> run.dialog() != null && run.dialog().isShowing());
        AlertDialog error = run.dialog();
        assertEquals("ERROR DE IMPRESION", shadowOf(error).getTitle().toString());
        // The message joins the code with the text at index code minus one of Global.bambooErrors,
        // here index 4.
        assertEquals("5 " + Global.bambooErrors[4], shadowOf(error).getMessage().toString());
        // The last three frames the pinpad saw: the print, then two status requests; the first
        // answers 5 and resets the pending status, so the second answers 0.
        assertEquals(Arrays.asList((byte) 0x44, (byte) 0x43, (byte) 0x43),
                run.pinpad.frameTypes.subList(run.pinpad.frameTypes.size() - 3, run.pinpad.frameTypes.size()));
        // Retry resends the ticket; printerFault was cleared when the fault was reported, so this
        // print succeeds.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.await(() -> !run.pinpad.printed.isEmpty());
        assertTrue(printed(0).endsWith(StringUtil.toHexString("EVVELOR MEXICO SA DE CV".getBytes(), false)));
    }

    @Test
    public void aLostConnectionRestartsTheServiceOnRetryAndCancelCloses() throws Exception {
        VoucherSim voucher = voucher();
        // dropLink closes the pinpad's side of the app's writes and sends one last byte, so the
        // app's receive thread sees the link fail.
        run.pinpad.dropLink();
        run.await(() -> run.dialog() != null && run.dialog().isShowing());
        AlertDialog error = run.dialog();
        assertEquals("41 Conexion con el pinpad perdida", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry restarts BlueToothService; the wait ends once its isreceive flag is true again and
        // host.run has attached the pinpad to the new socket.
        run.await(() -> BlueToothService.isreceive);
        // connected again: the next ticket reaches the pinpad
        run.click(voucher, R.id.buttonPrintVoucher);
        run.await(() -> !run.pinpad.printed.isEmpty());
        assertTrue(printed(0).endsWith(StringUtil.toHexString("EVVELOR MEXICO SA DE CV".getBytes(), false)));

        // A status broadcast with code 7 raises the error dialog again so its neutral button can
        // be checked to close it.
        LocalBroadcastManager.getInstance(voucher).sendBroadcast(new Intent("mx.com.evvelor.blueadquira.BBACTION")
                .putExtra("bbErrorCode", "7").putExtra("bbErrorMessage", "x"));
        run.host.idle();
        run.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        run.host.idle();
        assertFalse(run.dialog().isShowing());
    }

    @Test
    public void signatureIsPrintedSectorBySectorAndSaved() throws Exception {
        VoucherSim voucher = voucher();
        run.click(voucher, R.id.btnGetSignature);
        // Starts the FingerDrawActivity the click asked for and appends it to host.activities, so
        // it is the last entry.
        run.host.run();
        FingerDrawActivity signing = (FingerDrawActivity) run.host.activities.get(run.host.activities.size() - 1);
        FingerDrawingPad pad = signing.findViewById(R.id.sign_view);
        // A horizontal stroke at y = 90 hides the hint text.
        stroke(pad, 10, 90);
        assertEquals(View.GONE, signing.findViewById(R.id.hint_text).getVisibility());
        run.click(signing, R.id.clear_signature_btn);
        assertEquals(View.VISIBLE, signing.findViewById(R.id.hint_text).getVisibility());
        // After clearing, a pixel on the erased stroke is white again.
        assertEquals(Color.WHITE, snapshot(pad).getPixel(50, 90));
        stroke(pad, 10, 100);
        run.click(signing, R.id.print_signature_btn);
        // The wait needs printBmpFlag false, no sector still being sent, and both sectors
        // received.
        run.await(() -> !Global.printBmpFlag && run.pinpad.printed.size() == 2);

        ByteArrayOutputStream bmp = new ByteArrayOutputStream();
        // Each sector frame starts with a six-byte prefix and then its number and the count, 1 of
        // 2 and 2 of 2; stripping those 8 bytes and joining the rest rebuilds the BMP file.
        for (int sector = 0; sector < 2; sector++) {
            byte[] data = run.pinpad.printed.get(sector);
            assertEquals("1B5831667780" + StringUtil.toHexString(new byte[] { (byte) (sector + 1), 2 }, false),
                    printed(sector).substring(0, 16));
            bmp.write(data, 8, data.length - 8);
        }
        byte[] file = bmp.toByteArray();
        // 62 header bytes and 200 rows of 40 bytes make 8062 bytes, sent as a sector of 8000 and
        // one of 62.
        assertEquals(62 + 200 * 40, file.length);
        // the stroke along y = 100 is black (bit 0) in its BMP row, counted from the bottom
        assertEquals(0, file[62 + (199 - 100) * 40 + 50 / 8] & (0x80 >> (50 % 8)));
        // The saved file name is mongo followed by digits, and its bytes must equal the bitmap
        // that was printed.
        File saved = new File(Environment.getExternalStorageDirectory(), "bluebamboo").listFiles()[0];
        assertTrue(saved.getName().matches("mongo[0-9]+\\.bmp"));
        assertArrayEquals(file, Files.readAllBytes(saved.toPath()));
        // The print button is enabled again once all sectors are sent.
        assertTrue(signing.findViewById(R.id.print_signature_btn).isEnabled());
    }

    /**
     * Sends down, move and up events along one row, from x = from through 150 to 300, all with the
     * same timestamp.
     */
    private static void stroke(View pad, float from, float y) {
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 150, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, y, 0));
    }

    /**
     * Copies the drawing cache before disabling it, because turning the cache off releases that
     * bitmap.
     */
    private static Bitmap snapshot(View pad) {
        pad.setDrawingCacheEnabled(true);
        pad.buildDrawingCache();
        Bitmap picture = pad.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        pad.setDrawingCacheEnabled(false);
        return picture;
    }

    @Test
    public void libraryPrintSendsSettingsAndLinesOrTheImageAsOneFrame() throws Exception {
        // The library connects by MAC address; host.run then starts the service it asked for and
        // attaches the pinpad to the new socket.
        Mpospinpad mpospinpad = new Mpospinpad(new ListenerLog(), run.host.app);
        mpospinpad.Connect(run.pinpad.mac);
        run.host.run();
        PrintData ticket = new PrintData();
        ticket.setCharPrintSize(ticket.FONT_24PX);
        ticket.setPrintJutification(ticket.Align_CENTER);
        ticket.setLineaImpresion("TOTAL 100.00");
        mpospinpad.Print(ticket);
        run.await(() -> run.pinpad.printed.size() == 1);
        assertEquals("1B21011B6131" + StringUtil.toHexString("TOTAL 100.00".getBytes(), false), printed(0));
        PrintData left = new PrintData();
        left.setPrintJutification(left.Align_LEFT);
        left.setLineaImpresion("IVA");
        mpospinpad.Print(left);
        run.await(() -> run.pinpad.printed.size() == 2);
        // The second ticket sets no character size, so only its alignment setting precedes the
        // text.
        assertEquals("1B6130" + StringUtil.toHexString("IVA".getBytes(), false), printed(1));

        PrintData logo = new PrintData();
        Bitmap image = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888);
        // Black pixels are 0 bits in this monochrome BMP, so every pixel byte after the 62-byte
        // header is 00.
        image.eraseColor(Color.BLACK);
        logo.setImage(image);
        mpospinpad.Print(logo);
        run.await(() -> run.pinpad.printed.size() == 3);
        // one sector: a 64 x 8 BMP, all black
        assertEquals("1B58316677800101424D", printed(2).substring(0, 20));
        // A 64-pixel row is exactly 8 bytes, so 8 rows give 64 zero bytes, compared from hex
        // position 2 * (8 + 62) = 140.
        assertEquals("00".repeat(8 * 8), printed(2).substring(2 * (8 + 62)));

        // a 384 x 200 BMP is 9662 bytes: a sector of 8000, then one of 1662
        PrintData wide = new PrintData();
        // A 384-pixel row is 48 bytes with no padding: 62 + 200 * 48 = 9662 bytes in the file.
        wide.setImage(Bitmap.createBitmap(384, 200, Bitmap.Config.ARGB_8888));
        mpospinpad.Print(wide);
        run.await(() -> run.pinpad.printed.size() == 4);
        // Both sectors arrive in one frame, each with its own 8-byte prefix: 9662 + 16 = 9678
        // bytes.
        assertEquals(9662 + 2 * 8, run.pinpad.printed.get(3).length);
        // The second prefix starts right after the first sector's 8 + 8000 bytes and names sector
        // 2 of 2.
        assertEquals("1B58316677800202", printed(3).substring(2 * 8008, 2 * 8016));
    }
}
