/*
 * Prints, stage by stage, what the app does when driven from outside: the start-up permission
 * request, each named call's result, the notifications after alarms fire while paused, and those
 * after one remote message. Each entry in the calls property is matched against CALL and resolved
 * among MainActivity's public methods by name and argument count. Its arguments are converted from
 * text according to each parameter's type. New toasts are reported after every stage.
 */
package com.Valtelor.RobotDeus.aos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: plays Android's and the Unity engine's part. It launches MainActivity as Android
 * does, makes the calls in -Dcalls on it by name as the game's scripts do through Unity, then
 * pauses it, fires the scheduled alarms and hands -Dpush to MyFirebaseMessagingService as a
 * remote message, printing what shows. Run: mvn -q test -Dtest=UnityHost -Dcalls="..." -Dpush="..."
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Captures the name, then everything between the first '(' and the last ')'. For example, '
     * AddLocalPush(8, Daily, Reward, 30) ' gives AddLocalPush and '8, Daily, Reward, 30'.
     */
    private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*");

    /**
     * Number of toasts already reported. A toast prints only when the shown count grows past this.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        printNewToasts();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("permission asked: " + String.join(", ", asked.requestedPermissions)
                    + " (request code " + asked.requestCode + ")");
        }

        // Calls are split on ';' and their arguments on ',', so neither character can appear
        // inside a text argument. An absent property yields one blank entry, which is skipped.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) {
                System.out.println(call.trim() + " -> " + invoke(activity, call));
                printNewToasts();
            }
        }

        // The activity is paused first, because PushTest shows that a fired local push posts a
        // notification only while paused.
        controller.pause();
        System.out.println("activity paused");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications(activity, "after the alarms");

        // Without -Dpush no remote message is sent, and a message with a null body cannot be
        // requested this way.
        String push = System.getProperty("push");
        if (push != null) {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage(push));
            printNotifications(activity, "after the remote message");
        }
        printNewToasts();
    }

    private static Object invoke(MainActivity activity, String call) throws Exception {
        Matcher m = CALL.matcher(call);
        if (!m.matches()) {
            throw new IllegalArgumentException("not a call: " + call);
        }
        // A blank argument list means zero arguments, so 'Foo()' and 'Foo( )' both match a
        // no-argument method.
        String[] args = m.group(2).isBlank() ? new String[0] : m.group(2).split(",");
        for (Method method : MainActivity.class.getMethods()) {
            // The first public method, inherited ones included, with this name and count is used.
            // getMethods returns methods in no set order.
            if (method.getName().equals(m.group(1)) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(method.getParameterTypes()[i], args[i].trim());
                }
                Object result = method.invoke(activity, values);
                // Void methods report 'done'; otherwise the returned value is printed, with null
                // printing as null.
                return method.getReturnType() == void.class ? "done" : result;
            }
        }
        throw new NoSuchMethodException(m.group(1) + " with " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String arg) {
        // int, long and boolean are parsed. A bad number throws NumberFormatException, and any
        // boolean text other than 'true' (in any case) becomes false. Every other type receives
        // the raw text, quotes included.
        if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == long.class) {
            return Long.parseLong(arg);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(arg);
        }
        return arg;
    }

    private static void printNotifications(Context context, String when) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notifications " + when + ":"
                + (shadowOf(manager).getAllNotifications().isEmpty() ? " none" : ""));
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void printNewToasts() {
        // Only the latest toast prints, so when several showed since the last check, only the last
        // one appears.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
