/*
 * Exercises the connect dialog against one or more advertising Limiters. It covers listing them,
 * tapping a row to connect, and asking to enable Bluetooth when it is off. Nameless devices, the
 * Stop/Rescan button with its scan timeout, and how repeated disconnects are reported are covered
 * too. Results are read from DeviceScanUtility's current device and scanning flag and from the
 * toasts shown.
 */
package com.example.tsslimiter;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tsslimiter.Utils.DeviceScanUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.Limiter;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends WithApp {

    /**
     * Uses getChildAt, so position counts the list's child views; these lists hold at most two
     * rows.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * One limiter gives one row showing its name and address, and tapping that row connects it and
     * closes the dialog.
     */
    @Test
    public void listsTheLimiterOnceAndATapConnects() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        click(R.id.connectDev);
        Phone.run(1000);
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        ListView list = deviceList();
        // A count of one shows the limiter is not listed twice during the scan.
        assertEquals(1, list.getCount());
        assertEquals("Limiter-1", row(list, 0, R.id.device_name));
        assertEquals("C0:FF:EE:00:00:01", row(list, 0, R.id.device_address));

        // performClick runs the listener DeviceAdapter set on the row, passing position 0.
        list.getChildAt(0).performClick();
        Phone.run(200);
        // Connecting closes the dialog and reports success in a toast.
        assertFalse(dialog.isShowing());
        assertEquals("Device connected", ShadowToast.getTextOfLatestToast());
        assertEquals(limiter.device, DeviceScanUtility.INSTANCE.GetDevice());
    }

    @Test
    public void aTapConnectsTheDeviceOfItsRowWhenNamesRepeat() {
        limiter("C0:FF:EE:00:00:01", "Limiter-1");
        limiter("C0:FF:EE:00:00:02", "Limiter-1");
        Limiter other = limiter("C0:FF:EE:00:00:03", "Limiter-2");
        click(R.id.connectDev);
        Phone.run(300);
        ListView list = deviceList();
        // Three limiters give only two rows: the two advertising the same name share one, and
        // Limiter-2 sits at position 1.
        assertEquals(2, list.getCount());
        assertEquals("Limiter-2", row(list, 1, R.id.device_name));
        list.getChildAt(1).performClick();
        Phone.run(200);
        // Tapping row 1 must connect the Limiter-2 device listed in that row.
        assertEquals(other.device, DeviceScanUtility.INSTANCE.GetDevice());
    }

    private String requested() {
        // Returns the action of the next activity started for a result; Robolectric removes that
        // entry, so each call sees a new request.
        return shadowOf(activity).getNextStartedActivityForResult().intent.getAction();
    }

    @Test
    public void withBluetoothOffScannerAndConnectAskToSwitchItOnAndScanOnceItIs() {
        limiter("C0:FF:EE:00:00:01", "Limiter-1");
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(false);
        click(R.id.dev_scanner);
        // With Bluetooth off, the scanner button asks to enable it and no scan starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, requested());
        assertFalse(DeviceScanUtility.INSTANCE.GetScanningStatus());
        activity.onBackPressed();
        click(R.id.connectDev);
        // Connect makes the same request, and again no scan starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, requested());
        assertFalse(DeviceScanUtility.INSTANCE.GetScanningStatus());

        // Once Bluetooth is on, Connect scans without asking again.
        bluetooth.setEnabled(true);
        click(R.id.connectDev);
        Phone.run(300);
        assertEquals(1, deviceList().getCount());
    }

    @Test
    public void namelessLimiterIsListedByAddress() {
        // A null name makes the row show the address in the name field as well.
        limiter("C0:FF:EE:00:00:02", null);
        click(R.id.connectDev);
        Phone.run(500);
        ListView list = deviceList();
        assertEquals(1, list.getCount());
        assertEquals("C0:FF:EE:00:00:02", row(list, 0, R.id.device_name));
    }

    @Test
    public void stopTurnsTheButtonToRescanAndTheScanEndsAfterTenSeconds() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        click(R.id.connectDev);
        Phone.run(300);
        assertEquals(1, deviceList().getCount());
        // act is the dialog's Stop/Rescan button; its label follows the scanning flag through a
        // click and through the timeout.
        Button act = dialog().findViewById(R.id.act);
        assertEquals("Stop", act.getText().toString());
        act.performClick();
        assertEquals("Rescan", act.getText().toString());
        assertFalse(DeviceScanUtility.INSTANCE.GetScanningStatus());

        act.performClick();
        assertEquals("Stop", act.getText().toString());
        assertTrue(DeviceScanUtility.INSTANCE.GetScanningStatus());
        // 10100 is just past ten seconds after the rescan, when the scan stops by itself and the
        // label returns to Rescan.
        Phone.run(10100);
        assertFalse(DeviceScanUtility.INSTANCE.GetScanningStatus());
        assertEquals("Rescan", act.getText().toString());

        // The list is still usable after the scan has ended, and tapping it still connects.
        ListView list = deviceList();
        assertEquals(1, list.getCount());
        assertEquals("Limiter-1", row(list, 0, R.id.device_name));
        list.getChildAt(0).performClick();
        Phone.run(200);
        assertEquals("Device connected", ShadowToast.getTextOfLatestToast());
        assertEquals(limiter.device, DeviceScanUtility.INSTANCE.GetDevice());
    }

    @Test
    public void reconnectsAfterMoreThanThreeDisconnects() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        connect();
        // Each of the four drops shows exactly one toast and is followed by a reconnect, so the
        // toast count reads 1, 2, 3, 4.
        for (int i = 0; i < 4; i++) {
            limiter.dropConnection();
            Phone.run(0);
            assertEquals(1 + i, ShadowToast.shownToastCount());
            limiter.reconnect();
            Phone.run(0);
        }
        limiter.dropConnection();
        Phone.run(0);
        // The fifth drop, after more than three disconnects, shows the d_i_c message instead.
        assertEquals(activity.getString(R.string.d_i_c), ShadowToast.getTextOfLatestToast());
    }
}
