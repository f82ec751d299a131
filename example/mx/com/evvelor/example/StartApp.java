/*
 * Starts MainActivity with a pinpad paired, prints every visible text in its view tree and draws
 * the screen into target/main.png. It then takes the pinpad-picker dialog, lists its entries,
 * chooses the first one and reports the connection fields in Global. Each host.run() sits between
 * a step and the check of its result.
 */
package mx.com.evvelor.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import mx.com.evvelor.blueadquira.MainActivity;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.stubs.AndroidHost;
import mx.com.evvelor.stubs.PinpadStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android's launcher would, with the pinpad stand-in paired: MainActivity, then
 * PickABT, whose first pinpad it chooses. Prints what the screens show; saves target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.pair(new PinpadStandIn("BlueBamboo P25", "00:11:22:33:44:55", new byte[16], "FFFF9876543210E00000"));
        Activity main = host.launch(MainActivity.class);
        System.out.println("== " + main.getClass().getSimpleName());
        print(main.getWindow().getDecorView());
        View screen = main.getWindow().getDecorView();
        // Sized to the decor view; Bitmap.createBitmap rejects a zero width or height, so the
        // window must already have been laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/main.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        host.run();
        // Only the newest dialog is checked; if none was shown, picker is null and the next line
        // fails.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== PickABT dialog: " + shadowOf(picker).getTitle());
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            // Newlines inside an entry are replaced so that each entry prints on one line.
            System.out.println("  " + picker.getListView().getItemAtPosition(i).toString().replace('\n', ' '));
        }
        // Chooses the first listed entry, and the run that follows comes before Global is read.
        shadowOf(picker).clickOnItem(0);
        host.run();
        System.out.println("== pinpad " + Global.DEVICE_NAME + " (" + Global.DEVICE_MAC + ") connected: "
                + Global.btConnected);
        System.out.println("== saved target/main.png");
        host.shutdown();
    }

    /**
     * Walks the tree depth first and prints TextView subclasses too; visibility is checked only on
     * the view itself, so a visible text inside a hidden parent still prints.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
