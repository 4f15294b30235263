/*
 * Tests ConfigData's in-memory values and their persistence, and DataUtil's screen id and
 * schedule-time conversion. setUp clears the stored config so each test starts from nothing.
 */
package com.alibaba.superhundredscreen.shswork.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataTest {
    private Application app;
    private ConfigData config;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        config = ConfigData.getInstance();
        config.clearConfig(app);
    }

    @Test
    public void configSurvivesSaveAndLoadAndClearWipesIt() {
        config.setConfig(DataUtil.SITENAME, "Hall A");
        config.setConfig(DataUtil.ISINITALIZE, true);
        // The change after saveConfig is replaced by loadConfig, showing that load reads storage
        // over memory.
        config.saveConfig(app);
        config.setConfig(DataUtil.SITENAME, "unsaved");
        config.loadConfig(app);
        assertEquals("Hall A", config.getConfigString(DataUtil.SITENAME, null));
        assertEquals(true, config.getConfigBoolean(DataUtil.ISINITALIZE, false));

        // After clearing, a reload gives no site name, so clear removes the stored copy as well.
        config.clearConfig(app);
        config.loadConfig(app);
        assertNull(config.getConfigString(DataUtil.SITENAME, null));
    }

    @Test
    public void configReadsFallBackOnMissingEmptyOrBadValues() {
        // A null value counts as missing for a string read; a non-numeric string makes long and
        // int reads return the default, and a boolean read false rather than the default true.
        config.setConfig("empty", null);
        config.setConfig("text", "abc");
        assertEquals("def", config.getConfigString("empty", "def"));
        assertEquals(7L, config.getConfigLong("text", 7));
        assertEquals(7L, config.getConfigLong("missing", 7));
        assertEquals(3, config.getConfigInt("text", 3));
        assertFalse(config.getConfigBoolean("text", true));
    }

    // DataUtil reads ANDROID_ID through Settings.System, which a device forwards to Settings.Secure
    // and the host does not: the tests set it where the host reads it.
    @Test
    public void screenIdIsSavedSoTheSecondCallReturnsIt() {
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // The first call stores the id in the config, so after ANDROID_ID changes and the config
        // is reloaded the saved abc123 is still returned.
        assertEquals("abc123", DataUtil.getScreenId(app));
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        config.loadConfig(app);
        assertEquals("abc123", DataUtil.getScreenId(app));
    }

    @Test
    public void screenIdFallsBackWhenAndroidIdIsEmpty() {
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        // An empty ANDROID_ID gives the fixed fallback id.
        assertEquals("no_androidid_dev", DataUtil.getScreenId(app));
    }

    @Test
    public void scheduleMinutesMapToThatDayAndOutOfRangeGivesMinusOne() {
        // Now is 14:25:30; 90 minutes means 01:30:00 of that same day, with seconds dropped.
        GregorianCalendar gc = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 25, 30);
        long now = gc.getTimeInMillis();
        GregorianCalendar expected = new GregorianCalendar(2026, Calendar.MARCH, 5, 1, 30, 0);
        assertEquals(expected.getTimeInMillis(), DataUtil.conVersionSecheduleTime(now, 90));
        // 1440 is accepted and gives midnight starting the next day; -1 and 1441 fall outside
        // 0..1440 and give -1.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 6).getTimeInMillis(),
                DataUtil.conVersionSecheduleTime(now, 1440));
        assertEquals(-1, DataUtil.conVersionSecheduleTime(now, -1));
        assertEquals(-1, DataUtil.conVersionSecheduleTime(now, 1441));
    }
}
