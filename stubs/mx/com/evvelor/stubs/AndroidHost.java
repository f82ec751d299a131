/*
 * Drives a Robolectric test as Android would: it grants the Bluetooth permissions, clears
 * LocalBroadcastManager's singleton and the static state of Global and BlueToothService, pairs the
 * pinpad, and in run repeatedly drains the services and activities the app asked to start or stop.
 * After a service start carrying a MAC it idles until a BBCONNECTION outcome arrives, then hands
 * the service's new socket to the pinpad; stop detaches the pinpad and joins the receive thread.
 */
package mx.com.evvelor.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the part of Android that Robolectric only records: it launches the activities and
 * services the app starts (resolving a service's action through the manifest), destroys the
 * services it stops, grants the Bluetooth permissions a user would, pairs the pinpad stand-in
 * and idles the main looper, which carries the service's handler and every local broadcast.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private PinpadStandIn pinpad;
    private Object attached;
    private int connectOutcomes;

    public AndroidHost() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            // a fresh process: no receivers and no app state left from an earlier run
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            for (Class<?> type : new Class<?>[] { Global.class, BlueToothService.class }) {
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Class<?> kind = field.getType();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !kind.isArray()
                            && !Collection.class.isAssignableFrom(kind) && kind != Handler.class) {
                        field.setAccessible(true);
                        // Array.get on a fresh one-element array yields the type's default, null,
                        // 0 or false; arrays, collections and Handlers keep their values.
                        field.set(null, Array.get(Array.newInstance(kind, 1), 0));
                    }
                }
            }
            BlueToothService.contentlist.clear();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // a failed attempt sends "2" before its outcome "1"
                    if (!"2".equals(intent.getStringExtra("bbCode"))) {
                        connectOutcomes++;
                    }
                }
            }, new IntentFilter("mx.com.evvelor.blueadquira.BBCONNECTION"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pairs the stand-in (null: no paired device) and answers on each socket the app opens. */
    public void pair(PinpadStandIn pinpad) {
        this.pinpad = pinpad;
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (pinpad != null) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(pinpad.mac);
            shadowOf(device).setName(pinpad.name);
            bonded.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return launch(activity, new Intent(app, activity));
    }

    private <T extends Activity> T launch(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        activities.add(started);
        idle();
        return started;
    }

    /** Runs what the app asked Android for since the last call: new screens, service starts and stops. */
    @SuppressWarnings("unchecked")
    public void run() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                stop(services.remove(component(intent)));
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) component(intent);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                // Android gives each connect a new socket; Robolectric keeps one, closed once used
                ShadowBluetoothDevice.reset();
                int outcomes = connectOutcomes;
                // Every start uses flags 0 and start id 1, unlike Android, which gives each start
                // a new, higher id.
                service.withIntent(intent).startCommand(0, 1);
                String mac = intent.getStringExtra("macaddress");
                if (mac != null && mac.length() > 0) {
                    // the service connects on a thread of its own, then broadcasts how it went
                    idleUntil(() -> connectOutcomes > outcomes);
                }
                if (pinpad != null && BlueToothService.socket != null && BlueToothService.socket != attached) {
                    attached = BlueToothService.socket;
                    pinpad.attach(BlueToothService.socket);
                }
                more = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                launch((Class<Activity>) component(intent), intent);
                more = true;
            }
            idle();
        }
    }

    private Class<?> component(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            name = info.serviceInfo.name;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Stops every service still running, as Android does when the process ends. */
    public void shutdown() {
        for (ServiceController<? extends Service> service : services.values()) {
            stop(service);
        }
        services.clear();
    }

    /** Destroys the service; the pinpad's socket then closes and its receive thread ends. */
    private void stop(ServiceController<? extends Service> service) {
        if (service == null) {
            return;
        }
        Thread receiving = service.get() instanceof BlueToothService
                ? ((BlueToothService) service.get()).receivethread : null;
        service.destroy();
        if (receiving != null && attached != null) {
            pinpad.detach();
            attached = null;
            try {
                receiving.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
