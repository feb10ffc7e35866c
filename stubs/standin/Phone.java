package standin;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.example.tsslimiter.Services.DfuService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the parts of the phone that Robolectric leaves out: Bluetooth switched on, time
 * passing on the main looper (and on the wall clock too while a service runs), the services the app starts and stops
 * run as Android runs them (all but DfuService: the limiter stand-in does not speak DFU), and the
 * download manager's downloads fetched and reported complete.
 */
public final class Phone {
    private static final long STEP = 100;
    /** Every service start the app asked for, in order. */
    public static final List<Intent> started = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private Phone() {
    }

    public static void switchOn() {
        started.clear();
        running.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Lets the given time pass, in steps of a tenth of a second. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += STEP) {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            // A running service (RTService) keeps the wall clock's time on its own thread.
            if (!running.isEmpty()) {
                try {
                    Thread.sleep(STEP);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        downloads();
        services();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops every service still running, as switching the phone off would. */
    public static void switchOff() {
        for (ServiceController<? extends Service> service : running.values())
            service.destroy();
        running.clear();
    }

    @SuppressWarnings("unchecked")
    private static void services() {
        ShadowApplication application = shadowOf((Application) RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(DfuService.class.getName())) continue;
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, service);
            }
            // The start id counts every start so far, of any service. Android numbers starts per
            // service, from 1 after each creation.
            service.withIntent(intent).startCommand(0, started.size());
        }
    }

    /** Fetches each download the app enqueued and reports it complete. */
    private static void downloads() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            byte[] file;
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                file = in.readAllBytes();
            } catch (IOException e) {
                shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
                continue;
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            shadowOf(request).setTotalSize(file.length);
            shadowOf(request).setBytesSoFar(file.length);
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), id);
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
