/*
 * Checks firmware update on the Update screen from both sources: a zip picked from storage, and
 * one listed and downloaded from the update server. Each path must start DfuService with the
 * connected device's address and the file's URI. The dialog must then show DFU progress
 * broadcasts. A cancelled picker, an empty server list, having no connection, and
 * NotificationActivity finishing as soon as it is created are covered too.
 */
package com.example.tsslimiter;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.tsslimiter.Services.DfuService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Limiter;
import standin.Phone;
import standin.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends WithApp {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a zip holding only a manifest.json that names an application bin called after the
     * zip.
     */
    private File zip(String name) throws IOException {
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"" + name + ".bin\"}}}").getBytes());
        }
        return file;
    }

    private List<Intent> dfuStarts() {
        // Keeps only the intents in Phone.started that target DfuService.
        return Phone.started.stream().filter(i -> i.getComponent().getClassName().equals(DfuService.class.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Connects a limiter, opens Update, presses updbtn and picks the given source in the dialog
     * that appears.
     */
    private void chooseFirmware(int source) {
        limiter(ADDRESS, "Limiter-1");
        connect();
        click(R.id.navigation_update);
        click(R.id.updbtn);
        click(dialog(), source);
    }

    private Intent picker() {
        // Takes the next activity started for a result and checks that it is a content picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        return request.intent;
    }

    private String status() {
        return ((TextView) dialog().findViewById(R.id.status_upd)).getText().toString();
    }

    @Test
    public void fromAFileStartsDfuForTheDeviceAndFollowsItsProgress() throws IOException {
        chooseFirmware(R.id.load_fw_fs);
        Uri file = Uri.fromFile(zip("fw-2.6.zip"));
        // Returning the file's URI as the picker result must start DFU for the connected device.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent().setData(file));
        Phone.run(0);
        assertEquals(1, dfuStarts().size());
        Intent dfu = dfuStarts().get(0);
        assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(file, dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertTrue(dialog().isShowing());
        // The status is empty until the first progress broadcast arrives.
        assertEquals("", status());

        // A PROGRESS_CONNECTING broadcast for the same address is shown as the dev_conn text.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_CONNECTING)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
        Phone.run(0);
        assertEquals(activity.getString(R.string.dev_conn), status());
    }

    @Test
    public void aCancelledPickerStartsNothing() {
        chooseFirmware(R.id.load_fw_fs);
        // A cancelled picker returns with null data.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        Phone.run(0);
        assertTrue(dfuStarts().isEmpty());
    }

    /** The list comes from the server on the app's own thread. */
    private ListView waitForList() throws InterruptedException {
        // Polls for up to 30 × 100 ms = 3 s, running queued work on each round, and returns null
        // if no list has appeared by then.
        for (int i = 0; i < 30 && dialog().findViewById(R.id.firmware_list) == null; i++) {
            Thread.sleep(100);
            Phone.run(0);
        }
        return dialog().findViewById(R.id.firmware_list);
    }

    @Test
    public void fromTheServerListsItsZipsAndUpdatesWithTheDownloadedOne() throws Exception {
        zip("fw-2.5.zip");
        byte[] second = Files.readAllBytes(zip("fw-2.6.zip").toPath());
        // Serves the folder's two zips as the firmware list.
        Process server = UpdateServer.start(folder.getRoot());
        try {
            chooseFirmware(R.id.load_fw_internet);
            ListView list = waitForList();
            assertNotNull(list);
            shadowOf(list).populateItems();
            // Both zips are listed, fw-2.5 first and fw-2.6 second.
            assertEquals(2, list.getCount());
            assertEquals("fw-2.5.zip", ((TextView) list.getChildAt(0).findViewById(R.id.firmware)).getText().toString());
            assertEquals("fw-2.6.zip", ((TextView) list.getChildAt(1).findViewById(R.id.firmware)).getText().toString());

            // The second row's button queues one download from the server's upd-fw path into the
            // public Downloads folder; no DFU has started yet.
            list.getChildAt(1).findViewById(R.id.firmware_upd_btn).performClick();
            DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            assertEquals(Uri.parse("https://updates.example/upd-fw/fw-2.6.zip"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
            assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fw-2.6.zip")),
                    shadowOf(shadowOf(downloads).getRequest(0)).getDestination());
            assertTrue(dfuStarts().isEmpty());
            // Another app's download finishing first starts nothing.
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
            // Idling the main looper delivers the broadcast.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

            Phone.run(0);
            // After the app's own download completes, DFU starts with the URI that DownloadManager
            // gives for download 0, and that file holds the bytes of the second zip.
            Uri downloaded = downloads.getUriForDownloadedFile(0);
            Intent dfu = dfuStarts().get(0);
            assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            assertEquals(downloaded, dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
            try (InputStream in = activity.getContentResolver().openInputStream(downloaded)) {
                assertArrayEquals(second, in.readAllBytes());
            }
        } finally {
            // The server is destroyed in finally, so it does not keep running after a failed
            // assertion.
            server.destroy();
        }
    }

    @Test
    public void anEmptyListShowsNoDialog() throws Exception {
        // An empty folder gives an empty list, and no list dialog appears within the polling time.
        Process server = UpdateServer.start(folder.getRoot());
        try {
            chooseFirmware(R.id.load_fw_internet);
            assertNull(waitForList());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void updateWithoutAConnectionOpensTheDeviceDialog() {
        click(R.id.navigation_update);
        click(R.id.updbtn);
        assertNotNull(dialog().findViewById(R.id.device_list));
        assertTrue(dialog().isShowing());
    }

    @Test
    public void notificationActivityClosesAtOnce() {
        ActivityController<NotificationActivity> notification = Robolectric.buildActivity(NotificationActivity.class).create();
        // Finishing during onCreate leaves the activity finishing but not yet destroyed.
        assertTrue(notification.get().isFinishing());
        assertFalse(notification.get().isDestroyed());
    }
}
