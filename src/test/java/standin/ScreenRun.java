/*
 * Keeps simulated time in step with real time: each pass advances the main looper's clock by the
 * real time elapsed since the last pass, then starts the activities the app queued and destroys
 * those that are finishing. The backend lives for the whole class and is reached through the Mtop
 * gateway setting, so it is running before run launches the first activity.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mtopsdk.mtop.intf.Mtop;

/**
 * The start command (README): runs the app under Robolectric, its host here, against the stand-in
 * backend, for run.seconds of real time, then writes a PNG of the screen that shows. It does the
 * host's part only: it starts the launcher activity, builds each activity the app starts, destroys
 * each that finishes, and runs the main looper in step with the real clock. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class ScreenRun {
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The state file and port come from the system properties backend.state and backend.port,
        // which have defaults.
        File state = new File(System.getProperty("backend.state", "stubs/standin/state.json"));
        backend = new BackendServer(Integer.getInteger("backend.port", 8765), state);
        backend.start();
        System.setProperty(Mtop.GATEWAY_SETTING, backend.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // run.seconds defaults to 120, a period of 120000 ms.
        long wallMs = Long.getLong("run.seconds", 120) * 1000;
        List<ActivityController<? extends Activity>> running = new ArrayList<>();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), running);

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long begin = System.nanoTime();
        long simulated = 0;
        while (true) {
            long elapsed = (System.nanoTime() - begin) / 1_000_000;
            // This is the real time not yet simulated, capped at the period: with 1530 ms elapsed
            // and 1500 ms simulated, the looper moves 30 ms forward, and once past wallMs the step
            // stays zero.
            long step = Math.min(elapsed, wallMs) - simulated;
            if (step > 0) {
                main.idleFor(Duration.ofMillis(step));
                simulated += step;
            } else {
                // With no time to add, idle still runs the tasks that are already due.
                main.idle();
            }
            // Loops until the queue is empty, so intents queued by activities started in this same
            // pass are also handled.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                start(next, running);
            }
            running.removeIf(controller -> {
                if (!controller.get().isFinishing()) {
                    return false;
                }
                System.out.println("[host] destroys " + controller.get().getClass().getSimpleName());
                // Steps through pause, stop and destroy in lifecycle order before the controller
                // is dropped.
                controller.pause().stop().destroy();
                return true;
            });
            // The check comes after the step, so the last pass brings the clock to exactly wallMs
            // and handles the changes that pass causes.
            if (elapsed >= wallMs) {
                break;
            }
            Thread.sleep(10);
        }
        // The latest activity still running is the one showing, and this expects at least one to
        // remain.
        screenshot(running.get(running.size() - 1).get());
    }

    private static void start(Intent intent, List<ActivityController<? extends Activity>> running) throws Exception {
        // An intent that names no component cannot be mapped to a class here, so it is logged and
        // skipped.
        if (intent.getComponent() == null) {
            System.out.println("[host] no activity of this app handles " + intent);
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[host] starts " + cls.getSimpleName() + " " + intent.getExtras());
        // setup takes the activity through create, start and resume before the loop continues.
        running.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private static void screenshot(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("run.screenshot", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] " + activity.getClass().getSimpleName() + " shows; screenshot written to " + png);
    }
}
