/*
 * Runs MainActivity under Robolectric and checks what it leaves behind: toasts, permission
 * requests, the foreground flag, choices saved in shared preferences, push-hour rules, locale
 * answers and storage sizes. Each test builds its own activity. The static flags are reset before
 * each test and the default zone is restored after it, because setHour and localeQueries change
 * state that the whole process shares.
 */
package com.Valtelor.RobotDeus.aos;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Milliseconds in an hour and in a day, the units setHour uses to compute zone offsets.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    /**
     * JUnit creates a new instance for each test, so this holds the zone that was in force before
     * that test, and restoreZone puts it back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void resetFlags() {
        // These fields are static, so a value one test leaves would otherwise carry into the next.
        MainActivity.IsAMPushAllow = true;
        MainActivity.IsPMPushAllow = true;
        PRJVAR.bAppRunned = false;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** App code reads real time, so the local hour is set through the default zone: hh:30 now. */
    static void setHour(int hour) {
        // Offset that makes the present moment read hh:30 locally, folded into plus or minus
        // twelve hours. Example: at 14:00 UTC (50,400,000 ms into the day) with hour 9, the target
        // of 34,200,000 minus 50,400,000 is -16,200,000. floorMod turns that into 70,200,000,
        // which is more than half a day, so it folds back to -16,200,000. That is a UTC-4:30 zone,
        // where it is now 9:30.
        long offset = Math.floorMod(hour * HOUR + HOUR / 2 - System.currentTimeMillis() % DAY, DAY);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "test"));
    }

    static SharedPreferences preferences() {
        // The preference file the tests expect MainActivity to save its choices in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("C2", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsRootToastAsksForStorageAndTracksForeground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Under Robolectric, start-up is expected to show this toast and finish the activity, yet
        // still ask for storage with request code 1 and mark the app as running.
        assertEquals("Impossible to root phone ", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(1, asked.requestCode);
        assertTrue(PRJVAR.bAppRunned);

        // bAppRunned follows the foreground: pause clears it, resume sets it again, and it stays
        // clear through destroy.
        controller.pause();
        assertFalse(PRJVAR.bAppRunned);
        controller.resume();
        assertTrue(PRJVAR.bAppRunned);
        controller.pause().stop().destroy();
        assertFalse(PRJVAR.bAppRunned);
    }

    @Test
    public void permissionStateAndDontAskAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.CheckPermissionState(READ_EXTERNAL_STORAGE));
        activity.CheckPermission(CAMERA);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial while the rationale would still show saves nothing.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[] {READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(preferences().contains(READ_EXTERNAL_STORAGE));
        assertFalse(activity.CheckPermissionState(READ_EXTERNAL_STORAGE));

        // Once it would no longer show, the denial is saved and start-up asks no more.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(1, new String[] {READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // The refusal is saved as true under the permission's own name. CheckPermissionState then
        // reports true for a refused but settled permission, the same answer it gives for the
        // granted one below.
        assertTrue(preferences().getBoolean(READ_EXTERNAL_STORAGE, false));
        assertTrue(activity.CheckPermissionState(READ_EXTERNAL_STORAGE));
        // The refusal is kept in the application's preferences, so a second, freshly started
        // activity reads it and requests nothing.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertTrue(activity.CheckPermissionState(CAMERA));
    }

    @Test
    public void pushStateFollowsHourAndSettersSave() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.SetPushState(true, false);
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertTrue(preferences().getBoolean("PushDay", false));
        assertFalse(preferences().getBoolean("PushNight", true));
        // Each hour becomes hh:30. With day-only pushes, 9:30 and 19:30 fall inside the allowed
        // window and 8:30 and 20:30 fall outside it. Night-only pushes give the reverse below.
        boolean[] dayOnly = {false, true, true, false};
        int[] hours = {8, 9, 19, 20};
        for (int i = 0; i < hours.length; i++) {
            setHour(hours[i]);
            assertEquals("hour " + hours[i], dayOnly[i], MainActivity.GetPushState());
        }

        // Each setter changes one half and saves it under the same key that SetPushState writes.
        activity.SetAMPushState(false);
        activity.SetPMPushState(true);
        assertFalse(preferences().getBoolean("PushDay", true));
        assertTrue(preferences().getBoolean("PushNight", false));
        for (int i = 0; i < hours.length; i++) {
            setHour(hours[i]);
            assertEquals("hour " + hours[i], !dayOnly[i], MainActivity.GetPushState());
        }
    }

    private static MainActivity withQualifiers(String qualifiers) {
        // Qualifiers apply to activities built afterwards, and only onCreate runs on this one.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @Test
    public void localeQueries() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        assertEquals("Asia/Seoul", withQualifiers("ko-rKR").GetTimeZone());

        // The old codes iw, in and ji come back as he, id and yi. Chinese keeps its region as
        // zh-TW, while Korean gives the language alone.
        assertEquals("he", withQualifiers("iw").GetLanguageCode());
        assertEquals("id", withQualifiers("in").GetLanguageCode());
        assertEquals("yi", withQualifiers("ji").GetLanguageCode());
        assertEquals("zh-TW", withQualifiers("zh-rTW").GetLanguageCode());
        assertEquals("ko", withQualifiers("ko-rKR").GetLanguageCode());

        // The region comes from the locale when the locale has one. With a language alone, the
        // network country is used, upper-cased, and ZZ is the answer when neither supplies one.
        assertEquals("CA", withQualifiers("fr-rCA").GetISOCode());
        MainActivity activity = withQualifiers("fr");
        assertEquals("ZZ", activity.GetISOCode());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        assertEquals("KR", activity.GetISOCode());
    }

    @Test
    public void storageSizes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The arguments are total, free and available blocks. The expected sizes use total and
        // available, so the free counts of 600 and 2000 must not appear; for example, 500
        // available blocks give 500 * BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3000, 2000, 1500);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(1000 * block, activity.getTotalInternalMemorySize());
        assertEquals(500 * block, activity.getInternalMemorySize());
        assertEquals(3000 * block, activity.getTotalExternalMemorySize());
        assertEquals(1500 * block, activity.getExternalMemorySize());

        // Any external state other than MEDIA_MOUNTED, read-only included, makes both external
        // sizes -1. The state string doubles as the assertion message.
        for (String state : new String[] {Environment.MEDIA_UNMOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY}) {
            ShadowEnvironment.setExternalStorageState(state);
            assertEquals(state, -1, activity.getTotalExternalMemorySize());
            assertEquals(state, -1, activity.getExternalMemorySize());
        }
    }

    @Test
    public void toastShowsText() {
        Robolectric.buildActivity(MainActivity.class).setup().get().ToastMessage("Energy full");
        assertEquals("Energy full", ShadowToast.getTextOfLatestToast());
    }
}
