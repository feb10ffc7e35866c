/*
 * Runs a DFU firmware update on a selected Bluetooth device, and can first fetch the firmware
 * package through Android's DownloadManager. DownloadFirmware enqueues the download and registers
 * onComplete, which, for the matching download ID, stores the file URI in DeviceScanUtility and
 * calls StartUpdate. StartUpdate registers dfuProgressListener, reads the URI and device back from
 * DeviceScanUtility, shows a fresh status dialog and calls onUploadClicked, which configures and
 * starts DfuService. The listener callbacks then rewrite the dialog's status text on the UI
 * thread, so dialog must be set before any callback arrives. All of this state lives in the one
 * shared INSTANCE.
 */
package com.example.tsslimiter.Utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.example.tsslimiter.R;
import com.example.tsslimiter.Services.DfuService;
import com.example.tsslimiter.Single;
import com.example.tsslimiter.ui.dashboard.UpdateViewModel;

import java.io.IOException;
import java.io.InputStream;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class UpdateFirmware {

    private BluetoothDevice selectedDevice;
    private Uri fileuri;
    private Integer scope;
    private Dialog dialog;
    /**
     * -1 means nothing has been enqueued yet; onComplete compares each broadcast's
     * EXTRA_DOWNLOAD_ID against this value.
     */
    private long downloadedID = -1;
    private String FwName;

    private int fileType;
    private int fileTypeTmp;
    private int numberOfPackets;
    private UpdateViewModel updateViewModel;
    private boolean statusOk;
    /**
     * resumed picks the branch in onDfuCompleted and onError: when true, timers close the
     * notification and, on completion, the dialog; when false, the outcome is only recorded in
     * dfuCompleted or dfuError.
     */
    private boolean resumed;
    private boolean dfuCompleted;
    private String dfuError;

    /**
     * Eagerly created shared instance, so the fields above, the receiver and the listener are
     * shared by every caller that goes through it.
     */
    public static final UpdateFirmware INSTANCE = new UpdateFirmware();

    public void StartUpdate() {

        // Reset to 0 so that onUploadClicked takes the zip branch and hands fileuri to the
        // initiator.
        fileType = 0;

        // Registered before the service is started, so the earliest events such as
        // onDeviceConnecting reach the listener.
        DfuServiceListenerHelper.registerProgressListener(Single.INSTANCE.getContext(), dfuProgressListener);

        fileuri = DeviceScanUtility.INSTANCE.GetUriData(); //use this to start the update

        // Try-with-resources opens the stream and closes it straight away. An IOException, such as
        // one from an unreadable URI, is only printed, and the update still proceeds.
        try (InputStream firmware = Single.INSTANCE.getContext().getContentResolver().openInputStream(fileuri)) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        selectedDevice = DeviceScanUtility.INSTANCE.GetDevice();

        // DfuService is started once, by the DFU library's initiator in onUploadClicked.
        if(dialog != null) {
            // The previous dialog is cancelled before the field is overwritten, because after that
            // it can no longer be reached and repeated StartUpdate calls would stack dialogs.
            this.dialog.cancel();
        }

        // Listener callbacks look up status_upd in whichever dialog this field holds when they
        // run.
        dialog = new Dialog(Single.INSTANCE.getContext());
        dialog.setContentView(R.layout.update_dialog);
        dialog.setCancelable(true);

        TextView status_upd = dialog.findViewById(R.id.status_upd);
        status_upd.setText("");

        if(dialog != null){
        dialog.show();}

        // Called only after the dialog is shown, since the progress callbacks write into it.
        onUploadClicked();
    }


    /**
     * Compares each running service's class name with DfuService; its result is used only in the
     * debug log after start.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) Single.INSTANCE.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public void onUploadClicked() {
        // Read again here because onUploadClicked is public and can be called without StartUpdate.
        // The device must be non-null, since its address and name are read at once.
        selectedDevice = DeviceScanUtility.INSTANCE.GetDevice();
        // Keeps the bond, does not force DFU, turns on packet receipt notifications with
        // numberOfPackets as the value, runs without a foreground service and enables the
        // experimental buttonless Secure DFU service.
        final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress())
                .setDeviceName(selectedDevice.getName())
                .setKeepBond(true)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(numberOfPackets)
                .setForeground(false)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // Android 8 requires Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(Single.INSTANCE.getContext());
        }

        if (fileType == 0) {
            starter.setZip(fileuri);
            // scope is applied only when it is set; null leaves the library default.
            if (scope != null) starter.setScope(scope);
        }

        // DfuService performs the transfer, and its events come back through the
        // dfuProgressListener registered in StartUpdate.
        starter.start(Single.INSTANCE.getContext(), DfuService.class);
        Log.d("", Boolean.toString(isDfuServiceRunning()));
    }

    /**
     * Lets a caller supply the dialog that the callbacks write to; the next StartUpdate replaces
     * it with a dialog of its own.
     */
    public void SetDialog(Dialog dialog){
        this.dialog = dialog;
    }


    /**
     * Each callback switches to the UI thread through Single's activity before it touches the
     * dialog's status_upd view, and each one assumes dialog is non-null.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {

            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.dev_conn);});
        }


        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.dev_starting);});
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.en_dfu);});
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.validating);});
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.dev_disc);});
        }


        @Override
        public void onDfuCompleted(final String deviceAddress) {

            Single.INSTANCE.getActivity().runOnUiThread(()-> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.dev_completed);});

            if (resumed) {
                // The service notification is removed after 200 ms and the dialog is closed after
                // 1000 ms, so the completed text stays visible for about a second.
                new Handler().postDelayed(() -> {
                    final NotificationManager manager = (NotificationManager) Single.INSTANCE.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);

                }, 200);

                new Handler().postDelayed(() -> {
                    Single.INSTANCE.getActivity().runOnUiThread(() -> {
                    dialog.cancel();
                });

                }, 1000);

            } else {
                dfuCompleted = true;
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.dev_aborted);});

            // Unlike completion and error, an abort always clears the notification and leaves the
            // dialog open on the aborted text.
            new Handler().postDelayed(() -> {
                final NotificationManager manager = (NotificationManager) Single.INSTANCE.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(DfuService.NOTIFICATION_ID);
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {

            // Every progress event sets the same text; percent, speed and part counts are not
            // shown.
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.upd_dev);});

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            Single.INSTANCE.getActivity().runOnUiThread(() -> {TextView txview = dialog.findViewById(R.id.status_upd);txview.setText(R.string.dev_err);});
            if (resumed) {
                new Handler().postDelayed(() -> {
                    final NotificationManager manager = (NotificationManager) Single.INSTANCE.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);

                }, 200);

            } else {
                // The library's message is kept for later use, while the status view shows only
                // the generic error string.
                dfuError = message;
            }
        }
    };

    /**
     * Only enqueues the download; the update itself starts later, from onComplete.
     */
    public void DownloadFirmware(Uri uri){

        DownloadManager.Request request=new DownloadManager.Request(uri);

        request.setDescription("Some descrition");

        // The last "/" segment becomes both the title and the file name, so a URI ending in
        // "/fw/app.zip" gives "app.zip". split drops trailing empty strings, so with a trailing
        // slash the segment before it is used.
        String parts[] = uri.toString().split("/");
        request.setTitle(parts[parts.length-1]);
        this.FwName = parts[parts.length-1];

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FwName);

        DownloadManager manager= (DownloadManager) Single.INSTANCE.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        downloadedID = manager.enqueue(request);

        // Registered after enqueue, so downloadedID already holds this download's ID when
        // broadcasts arrive.
        Single.INSTANCE.getContext().registerReceiver(onComplete,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {

            DownloadManager manager = (DownloadManager) Single.INSTANCE.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

            // Only this app's download ends the wait, and only a successful one starts the update.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadedID) return;
            // The receiver unregisters itself at the first matching broadcast, so each
            // DownloadFirmware call must register it again.
            Single.INSTANCE.getContext().unregisterReceiver(this);

            // DownloadManager returns null here for an unsuccessful download, and the null check
            // below catches that case.
            Uri uri = manager.getUriForDownloadedFile(downloadedID);
            if (uri == null) return;

            // StartUpdate reads the URI back from DeviceScanUtility, so it must be stored before
            // that call.
            DeviceScanUtility.INSTANCE.SetUriData(uri);

            StartUpdate();
        }
    };
}
