/*
 * Tests of how the app starts: the launcher hands over to MainActivity and finishes, MainActivity
 * shows the home page and syncs server time with a backend reporting an uninitialized screen, and
 * the boot receiver starts the launcher. Started activities are read from the application shadow
 * rather than run.
 */
package com.alibaba.superhundredscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.superhundredscreen.shswork.MainActivity;
import com.alibaba.superhundredscreen.shswork.R;
import com.alibaba.superhundredscreen.shswork.ScreenTestBase;
import com.alibaba.superhundredscreen.shswork.data.ConfigData;
import com.alibaba.superhundredscreen.shswork.data.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Pump;
import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreenTestBase {

    @Test
    public void launcherOpensMainActivityWhichShowsTheHomePageAndSyncsServerTime() throws Exception {
        // isInitialize false makes the backend report an uninitialized screen, which should lead
        // to the home page with its QR image.
        backend = StandInBackend.start("{\"isInitialize\":false}");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        launchMain(false);
        assertNotNull(main.get().findViewById(R.id.poplayout));
        // The home page and the time sync arrive asynchronously, so both are polled.
        Pump.until("home page", () -> shownPage() != null && shownPage().findViewById(R.id.iv_qr) != null);
        Pump.until("server time", () -> ConfigData.getInstance().getConfigLong(DataUtil.SERVICETIME, 0) > 0);
        // The local backend shares the host clock, so the stored server and client times must
        // differ by under 5000 ms.
        long offset = ConfigData.getInstance().getConfigLong(DataUtil.SERVICETIME, 0)
                - ConfigData.getInstance().getConfigLong(DataUtil.CLIENTTIME, 0);
        assertTrue("offset " + offset, Math.abs(offset) < 5000);
    }

    @Test
    public void bootCompletedStartsTheLauncherInANewTaskAndOtherActionsNothing() {
        // A start from a receiver, outside an Activity, needs FLAG_ACTIVITY_NEW_TASK, which the
        // test checks.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent next = nextStarted();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any other action, here SCREEN_ON delivered straight to the receiver, starts nothing.
        new StartReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextStarted());
    }
}
