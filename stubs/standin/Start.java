package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.tsslimiter.MainActivity;
import com.example.tsslimiter.Services.DfuService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, which is its host here: the host's part and nothing more.
 * One limiter stand-in advertises and the update server stand-in runs; MainActivity is launched,
 * resumed and shown; the taps given in -Dtaps (visible texts, comma-separated) are made in turn,
 * each followed by two seconds of the phone's time and the wall clock's (a file picker the app opens
 * gets the file in -Dpick, or Back); then the window, with any dialog on top, is written to
 * target/start.png and its path printed, with the toasts and DfuService starts seen.
 *
 * <pre>mvn test -Dtest=Start -Dtaps=Connect,Limiter-1</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Phone.switchOn();
        new Limiter("C0:FF:EE:00:00:01", "Limiter-1", "Anna Berg", 70001, 1234).advertise();
        Process updates = UpdateServer.start(new File("stubs/firmware"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Phone.run(500);
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.trim().isEmpty()) continue;
                View view = find(activity, tap.trim());
                if (view == null) throw new IllegalArgumentException("Nothing shows \"" + tap.trim() + "\"");
                while (!view.isClickable() && view.getParent() instanceof View)
                    view = (View) view.getParent();
                CharSequence toast = ShadowToast.getTextOfLatestToast();
                view.performClick();
                for (int step = 0; step < 20; step++) {
                    Thread.sleep(100);
                    Phone.run(100);
                }
                if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast)
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                pick(activity);
            }
            for (Intent service : Phone.started)
                if (service.getComponent().getClassName().equals(DfuService.class.getName()))
                    System.out.println("DfuService started for " + service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS)
                            + " with " + service.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + png);
        } finally {
            Phone.switchOff();
            updates.destroy();
        }
    }

    /** The user's choice in the system's file picker: the file in -Dpick, or Back without one. */
    private static void pick(MainActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_GET_CONTENT.equals(request.intent.getAction())) return;
        String file = System.getProperty("pick", "");
        // A picked file comes back as a file: URI. Android's picker for ACTION_GET_CONTENT returns
        // a content: URI.
        if (file.isEmpty())
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        else
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
        Phone.run(0);
    }

    private static List<View> windows(MainActivity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) windows.add(dialog.getWindow().getDecorView());
        return windows;
    }

    /** The view that shows the text, topmost window first. */
    private static View find(MainActivity activity, String text) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) return view;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static Bitmap draw(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : windows(activity)) {
            if (view != window) canvas.drawColor(Color.argb(128, 0, 0, 0));
            int save = canvas.save();
            // Each dialog is drawn centred. On Android its window's gravity and layout attributes
            // place it.
            canvas.translate((window.getWidth() - view.getWidth()) / 2f, (window.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restoreToCount(save);
        }
        return bitmap;
    }
}
