/*
 * Skips Robolectric's implicit service intent check when the app targets below Lollipop.
 */
package mx.com.evvelor.stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * STAND-IN for Android's own rule on service intents: an app that targets SDK 20 or lower may
 * start and stop a service by its action alone, as BlueAdquira does. Robolectric refuses any
 * implicit service intent; this shadow (named in robolectric.properties) applies Android's rule.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ImplicitServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent intent) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(intent);
        }
    }
}
