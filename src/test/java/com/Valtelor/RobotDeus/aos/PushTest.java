/*
 * Checks both push paths. SetLocalPush and its siblings schedule RTC_WAKEUP alarms whose broadcast
 * intents carry an id, a title and a message. Firing those alarms and idling the main looper runs
 * LocalPushBroadcast, and its notification is read back from the notification manager's shadow.
 * Remote messages go straight to MyFirebaseMessagingService. Each test starts from a set-up,
 * resumed activity with both push halves allowed.
 */
package com.Valtelor.RobotDeus.aos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final TimeZone savedZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void launch() {
        // These flags are static, so they are reset before the activity is built and no earlier
        // test's choice reaches it.
        MainActivity.IsAMPushAllow = true;
        MainActivity.IsPMPushAllow = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        // Shadowing the alarm's PendingIntent recovers the broadcast intent it was made from.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Schedules a local push and fires it, as the alarm would. */
    private void pushAndFire() {
        controller.get().SetLocalPush(7, "Energy full", "Come back", 60);
        // Every scheduled alarm fires, whatever its trigger time. Because id 7 is reused, the call
        // replaces the earlier alarm rather than adding one.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // Idling the main looper runs what firing posted, so the receiver has finished before the
        // checks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localPushSchedulingReplacesAndCancelsById() {
        long before = System.currentTimeMillis();
        controller.get().SetLocalPush(7, "Energy full", "Come back", 60);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay is in seconds: 60 becomes 60,000 ms added to the time of the call, so the
        // trigger falls between the clock readings taken before and after it.
        assertTrue(alarm.triggerAtTime >= before + 60_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000);
        Intent intent = intentOf(alarm);
        assertEquals(LocalPushBroadcast.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("LocalPushID", 0));
        assertEquals("Energy full", intent.getStringExtra("Title"));
        assertEquals("Come back", intent.getStringExtra("Message"));

        // Reusing an id replaces the alarm, which now carries the new title, while a new id adds a
        // second alarm.
        controller.get().SetLocalPush(7, "Shop open", "Sale", 120);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Shop open", intentOf(alarms.getScheduledAlarms().get(0)).getStringExtra("Title"));
        controller.get().AddLocalPush(8, "Daily", "Reward", 30);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancelling by id removes only that id's alarm, which leaves id 8.
        controller.get().CancelLocalPush(7);
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(8, intentOf(scheduled.get(0)).getIntExtra("LocalPushID", 0));
    }

    @Test
    public void firedLocalPushShowsOnlyWhilePausedAndAllowed() {
        pushAndFire();
        // While the activity is resumed, a fired local push posts nothing.
        assertNull("resumed", notifications.getNotification(0));

        controller.pause();
        // When both halves are refused or both allowed, the hour cannot matter, so this test needs
        // no setHour.
        controller.get().SetPushState(false, false);
        pushAndFire();
        assertNull("both flags off", notifications.getNotification(0));

        controller.get().SetPushState(true, true);
        pushAndFire();
        Notification shown = notifications.getNotification(0);
        assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default_channel_id", shown.getChannelId());
    }

    @Test
    public void remotePushFollowsSavedChoice() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // At 10:30 local time it is inside the day window, so only the day half decides.
        MainActivityTest.setHour(10);
        controller.get().SetPushState(false, true);
        // The activity stays resumed here, yet the allowed message below still posts. Remote
        // messages, unlike local pushes, are shown in the foreground as well.
        service.onMessageReceived(new RemoteMessage("Raid starts"));
        assertNull(notifications.getNotification(0));

        controller.get().SetPushState(true, false);
        service.onMessageReceived(new RemoteMessage("Raid starts"));
        Notification shown = notifications.getNotification(0);
        assertEquals("RobotDeus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raid starts", shown.extras.getString(Notification.EXTRA_TEXT));

        // A message with no notification part still posts, with empty text, and replaces the
        // notification at id 0.
        service.onMessageReceived(new RemoteMessage(null));
        assertEquals("", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
