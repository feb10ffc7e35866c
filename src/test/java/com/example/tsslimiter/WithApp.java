package com.example.tsslimiter;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.Utils.UpdateFirmware;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import standin.Limiter;
import standin.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, on a phone with Bluetooth on; the app's process-wide
 * singletons start fresh for each test, as they would in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithApp {
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The singletons are reset before the activity is built, so nothing a previous test left
        // in them reaches it.
        fresh(Single.INSTANCE);
        fresh(DeviceScanUtility.INSTANCE);
        fresh(UpdateFirmware.INSTANCE);
        Phone.switchOn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the launch posted, with no time passing: Phone.run(0) only idles the looper
        // and handles service starts.
        Phone.run(0);
    }

    @After
    public void stopApp() {
        Phone.switchOff();
    }

    /**
     * Copies each instance field of a newly constructed object into the singleton. The INSTANCE
     * reference stays the same object while its state starts over. Static fields are left as they
     * are.
     */
    private static void fresh(Object singleton) throws Exception {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(fresh);
            // Callbacks are inner objects bound to their own instance: keep the singleton's.
            if (value != null && value.getClass().getEnclosingClass() == singleton.getClass()) continue;
            field.set(singleton, value);
        }
    }

    protected Limiter limiter(String address, String name) {
        Limiter limiter = new Limiter(address, name, "Anna Berg", 70001, 1234);
        limiter.advertise();
        return limiter;
    }

    /** The shown device dialog's list, its rows laid out. */
    protected static ListView deviceList() {
        ListView list = dialog().findViewById(R.id.device_list);
        shadowOf(list).populateItems();
        return list;
    }

    /** Connect, then a tap on the first listed device. */
    protected void connect() {
        click(R.id.connectDev);
        // 300 ms is time for three of a limiter's adverts, one every 100 ms, to reach the scan.
        Phone.run(300);
        deviceList().getChildAt(0).performClick();
        Phone.run(100);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Handles what the click posted, and any service start it asked for, without letting time
        // pass.
        Phone.run(0);
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Phone.run(0);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
