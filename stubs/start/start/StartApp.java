package start;

import static org.robolectric.Shadows.shadowOf;

import activities.SplashScreenActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not a test): starts the backend replacement on a free local port,
 * points the app at it through the URL setting, then plays the launcher's part under Robolectric:
 * the app is created from its manifest, the launcher activity is started, and each activity that
 * the app itself starts is followed. Each screen's class is printed and a picture of the last one
 * (with its dialog, if one shows) is saved as target/screen.png. -Dbackend.version=X makes the
 * replacement answer a newer version; -Dbackend.forceUpdate=true makes it forced.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend().start();
        backend.androidVersion = System.getProperty("backend.version", backend.androidVersion);
        backend.forceUpdate = Boolean.getBoolean("backend.forceUpdate");
        System.setProperty("axbox.server", backend.url());
        System.out.println("backend replacement at " + backend.url());

        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        System.out.println("screen: " + activity.getClass().getName());
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 5000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                System.out.println("screen: " + type.getName());
                quiet = System.currentTimeMillis();
            }
        }
        save(activity);
        backend.stop();
    }

    private static void save(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            view.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate(width / 20f, (height - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            System.out.println("dialog showing over " + activity.getClass().getName());
        }
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the last screen: " + file.getAbsolutePath());
    }
}
