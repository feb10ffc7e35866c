package com.example.tsslimiter;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tsslimiter.Utils.DeviceScanUtility;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Limiter;
import standin.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConnectTest extends WithApp {

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheLimiterOnceAndATapConnects() {
        Limiter limiter = limiter("C0:FF:EE:00:00:01", "Limiter-1");
        click(R.id.connectDev);
        Phone.run(1000);
        Dialog dialog = dialog();
        assertTrue(dialog.isShowing());
        ListView list = deviceList();
        assertEquals(1, list.getCount());
        assertEquals("Limiter-1", row(list, 0, R.id.device_name));
        assertEquals("C0:FF:EE:00:00:01", row(list, 0, R.id.device_address));

        list.getChildAt(0).performClick();
        Phone.run(200);
        assertFalse(dialog.isShowing());
        assertEquals("Device connected", ShadowToast.getTextOfLatestToast());
        assertEquals(limiter.device, DeviceScanUtility.INSTANCE.GetDevice());
    }

    @Test
    public void namelessLimiterIsListedByAddress() {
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
        Button act = dialog().findViewById(R.id.act);
        assertEquals("Stop", act.getText().toString());
        act.performClick();
        assertEquals("Rescan", act.getText().toString());
        assertFalse(DeviceScanUtility.INSTANCE.GetScanningStatus());

        act.performClick();
        assertEquals("Stop", act.getText().toString());
        assertTrue(DeviceScanUtility.INSTANCE.GetScanningStatus());
        Phone.run(10100);
        assertFalse(DeviceScanUtility.INSTANCE.GetScanningStatus());
        assertEquals("Rescan", act.getText().toString());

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
        for (int i = 0; i < 4; i++) {
            limiter.dropConnection();
            Phone.run(0);
            assertEquals(1 + i, ShadowToast.shownToastCount());
            limiter.reconnect();
            Phone.run(0);
        }
        limiter.dropConnection();
        Phone.run(0);
        assertEquals(activity.getString(R.string.d_i_c), ShadowToast.getTextOfLatestToast());
    }
}
