/*
 * Drives the Configure screen against a Limiter and checks the settings form end to end. The tests
 * cover reading a slot into the form, switching slots, showing and copying default sets, and
 * saving back to the limiter. They also check the 50-byte layout that Utils.getSettings builds
 * from the form and that BLEDataHandler reads back. One test removes the settings service to show
 * nothing is filled or saved; another checks that plot traffic from the log screen never
 * overwrites an edited field.
 */
package com.example.tsslimiter;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.widget.EditText;

import com.example.tsslimiter.Constants.constants.Services;
import com.example.tsslimiter.Utils.DeviceScanUtility;
import com.example.tsslimiter.Utils.Utils;
import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Limiter;
import standin.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ConfigureTest extends WithApp {

    /**
     * Reads an EditText inside a dialog, for the defaults preview, which is not part of the
     * activity's own views.
     */
    private static String field(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Strips NUL padding, so a name read from the fixed-width field compares equal to the plain
     * string.
     */
    private String name() {
        return text(R.id.namesett).replace("\0", "");
    }

    private void set(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void readsShowsCopiesAndSavesTheSettings() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        connect();
        click(R.id.navigation_configure);
        // Gives the read started by switching to Configure time to arrive before the form is
        // checked.
        Phone.run(100);
        assertEquals("Anna Berg", name());
        assertEquals("36000", text(R.id.enrefj));
        assertEquals("10.500", text(R.id.slimcurr));

        // sett_4 loads the fourth slot; the name and current change to that slot's values, for
        // example 13.500 instead of 10.500.
        click(R.id.sett_4);
        assertEquals("Anna Berg 4", name());
        assertEquals("13.500", text(R.id.slimcurr));
        assertEquals("1", text(R.id.rampmod));

        // def_sett opens a dialog of default sets. sh_6 previews set six in a second dialog
        // without touching the form, while ch_1 copies set one into the form.
        click(R.id.def_sett);
        Dialog defaults = dialog();
        click(defaults, R.id.sh_6);
        Dialog shown = dialog();
        assertEquals("Default 6", field(shown, R.id.namesett).replace("\0", ""));
        assertEquals("13.000", field(shown, R.id.slimcurr));
        assertEquals("300", field(shown, R.id.rampdown));

        click(defaults, R.id.ch_1);
        assertEquals("Default 1", name());
        assertEquals("8.000", text(R.id.slimcurr));

        set(R.id.slimcurr, "9,25");
        // The comma in 9,25 is read as a decimal point. Saving writes the form into slots[3], the
        // fourth slot selected above, and makes index 3 current.
        click(R.id.save_sett);
        Phone.run(100);
        assertArrayEquals(Limiter.settings("Default 1", 30000, 9.25f, 0.25f, 1, 50, 0), limiter.slots[3]);
        assertEquals(3, limiter.current);
        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("9.250", text(R.id.slimcurr));
        // After switching away and back, the fourth slot still shows 9.250, the saved value.
        click(R.id.sett_1);
        click(R.id.sett_4);
        assertEquals("9.250", text(R.id.slimcurr));
    }

    @Test
    public void aLimiterWithoutTheSettingsServiceLeavesTheFormEmptyAndSavesNothing() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        connect();
        BluetoothGatt gatt = DeviceScanUtility.INSTANCE.getBluetoothGatt();
        // With the settings service gone from discovery, the screen has nothing to read from and
        // nothing to write to.
        shadowOf(gatt).removeDiscoverableService(gatt.getService(Limiter.SETTINGS));
        // Toasts are cleared first so that the final assertNull shows the save produced no toast
        // at all.
        ShadowToast.reset();
        click(R.id.navigation_configure);
        Phone.run(100);
        assertEquals("", name());
        for (int id : new int[]{R.id.enrefj, R.id.slimcurr, R.id.rtis, R.id.rampmod, R.id.rampdown, R.id.ltis})
            set(id, "1");
        click(R.id.save_sett);
        Phone.run(100);
        // current still reads 0, so no write reached the limiter even though every field was
        // filled.
        assertEquals(0, limiter.current);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formLayoutIsFiftyLittleEndianBytesAndReadsBackUnchanged() {
        click(R.id.navigation_configure);
        set(R.id.namesett, "Eva");
        set(R.id.enrefj, "123456");
        set(R.id.slimcurr, "12,5");
        set(R.id.rtis, "0.75");
        set(R.id.rampmod, "2");
        set(R.id.rampdown, "300");
        set(R.id.ltis, "7");
        // Layout, all little-endian: a 32-byte UTF-8 name padded with zeros, an int, two floats
        // and three shorts, so 32+4+4+4+2+2+2 = 50 bytes.
        byte[] data = Utils.getSettings();
        ByteBuffer expected = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN)
                .put(Arrays.copyOf("Eva".getBytes(StandardCharsets.UTF_8), 32)).putInt(123456).putFloat(12.5f)
                .putFloat(0.75f).putShort((short) 2).putShort((short) 300).putShort((short) 7);
        assertArrayEquals(expected.array(), data);

        set(R.id.slimcurr, "");
        // slimcurr is cleared just before decoding, so the 12.500 below can only come from the
        // bytes.
        Utils.BLEDataHandler(data, Services.SETTINGS);
        Phone.run(0);
        assertEquals("Eva", name());
        assertEquals("123456", text(R.id.enrefj));
        assertEquals("12.500", text(R.id.slimcurr));
        assertEquals("0.750", text(R.id.rtis));
        assertEquals("300", text(R.id.rampdown));
        // Encoding, decoding and encoding again gives the same 50 bytes.
        assertArrayEquals(data, Utils.getSettings());
    }

    @Test
    public void formIsNotOverwrittenASecondAfterVisitingJudge() {
        limiter("C0:FF:EE:00:00:01", "Limiter-1");
        connect();
        Phone.run(1000);
        click(R.id.navigation_log);
        click(R.id.plot);
        // A running plot keeps records arriving while the Configure screen is tested below.
        Phone.run(1000);
        assertEquals(1, ((GraphView) activity.findViewById(R.id.current_p)).getSeries().size());
        click(R.id.navigation_configure);
        Phone.run(100);
        assertEquals("Anna Berg", name());
        set(R.id.slimcurr, "99");
        // Another 1.5 seconds of traffic passes; the edited 99 must still be there afterwards.
        Phone.run(1500);
        assertEquals("99", text(R.id.slimcurr));
    }
}
