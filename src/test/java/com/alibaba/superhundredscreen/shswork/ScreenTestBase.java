/*
 * Shared setup for the screen tests: it resets static state a previous test may have left,
 * launches MainActivity as the host does, and offers helpers to drain the main looper, read
 * started activities, find the page mainlayout shows, find a button by its text and decode a shown
 * QR image with ZXing. tearDown runs the activity through pause, stop and destroy, which finishes
 * its SHSManager, and stops the backend.
 */
package com.alibaba.superhundredscreen.shswork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.superhundredscreen.shswork.manager.SHSManager;
import com.alibaba.superhundredscreen.shswork.net.PushService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInBackend;

/** Test helper: MainActivity as the host starts it, with the singletons that outlive a test reset. */
public abstract class ScreenTestBase {
    protected Application app;
    protected StandInBackend backend;
    protected ActivityController<MainActivity> main;
    protected SHSManager manager;

    @Before
    public void resetSingletons() {
        // PushService's singleton outlives a test in the same JVM; clearing it makes each launch
        // build a fresh one with its own loop thread.
        ReflectionHelpers.setStaticField(PushService.class, "instance", null);
        // The static current-page reference would otherwise point at a previous test's page.
        SHSManager.webViewActivity = null;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Launches MainActivity. With quietPush the polling loop is stopped after its first pass, so
     * that the test hands on the status data and connection state itself.
     */
    protected MainActivity launchMain(boolean quietPush) throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The manager is private to MainActivity, so it is read reflectively for tests to drive.
        manager = ReflectionHelpers.getField(main.get(), "shsManager");
        if (quietPush) {
            PushService push = PushService.getInstance();
            // stopPush is followed by interrupting and joining the loop thread, so no pass of it
            // is still running when launchMain returns.
            push.stopPush();
            Thread loop = ReflectionHelpers.getField(push, "pushthread");
            if (loop != null) {
                loop.interrupt();
                loop.join();
            }
        }
        idle();
        return main.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The view of the fragment that mainlayout shows. */
    protected View shownPage() {
        idle();
        // The shown fragment's view is expected as the first child of mainlayout.
        return ((ViewGroup) main.get().findViewById(R.id.mainlayout)).getChildAt(0);
    }

    protected static Button button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child is cast to Button, so the group must hold only buttons; contentEquals
            // compares the CharSequence text directly.
            if (text.contentEquals(((Button) group.getChildAt(i)).getText())) {
                return (Button) group.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }

    protected static String decodeQr(ImageView view) throws Exception {
        // Expects a BitmapDrawable, as set from the generated QR bitmap; its pixels are binarized
        // and decoded back to the encoded text.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
