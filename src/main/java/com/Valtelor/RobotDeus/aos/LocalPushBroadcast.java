/*
 * Turns alarm broadcasts into notifications that open MainActivity. The alarms are scheduled by
 * MainActivity.AddLocalPush, which stores the Title and Message extras that are read here. A
 * notification is posted only when two checks pass: PRJVAR.bAppRunned must be false, and
 * MainActivity.GetPushState must allow the current hour. On Android O and later the notification
 * goes through a shared channel, which is created on first use. Older versions use the plain
 * Notification.Builder.
 */
package com.Valtelor.RobotDeus.aos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class LocalPushBroadcast extends BroadcastReceiver {
    private static final String LOG_TAG = "C2AndroidLib";
    private final String PreferencesName = "C2";

    @Override
    public void onReceive(Context context, Intent intent){

        // MainActivity sets this flag false in onPause and onDestroy and true in onResume, so an
        // alarm that fires while the game is in the foreground is dropped, not delayed.
        if (PRJVAR.bAppRunned == false)
        {
            String strTitle = intent.getStringExtra("Title");
            String strMsg = intent.getStringExtra("Message");
            int iLocalPushID = intent.getIntExtra("LocalPushID", 5);

            // This reads MainActivity's static flags, which start as true in every new process and
            // change only through the MainActivity setters.
            boolean IsPush = MainActivity.GetPushState();
            if (IsPush)
            {
                NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent notificationIntent = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT gives every local notification the same
                // PendingIntent, and it carries no extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // MyFirebaseMessagingService uses the same channel id, so both kinds of
                // notification share one channel and one set of user settings.
                String channelId = "default_channel_id"; // 여기서 채널아이디를 만든다!
                String channelDescription = "Default Channel"; // 여기서 채널 설명을 써준다!

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = notificationmanager.getNotificationChannel(channelId);
                    // The channel is built only if the system has none with this id. After it
                    // exists, its importance and vibration settings stay as first registered.
                    if(channel == null) {
                        channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH); // 채널을 생성한다!
                        channel.setLightColor(Color.GREEN);
                        channel.enableVibration(true);
                        notificationmanager.createNotificationChannel(channel); // 채널을 시스템에 등록한다.
                    }
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(strTitle)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setContentText(strMsg)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setTicker("RobotDeus")
                            .setWhen(System.currentTimeMillis())
                            .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                    Notification notification = mBuilder.build();
                    // A fixed id of 0 makes each new notification replace the one before it,
                    // including one posted by MyFirebaseMessagingService, since both use id 0 with
                    // no tag.
                    notificationmanager.notify(0, notification);
                } else {
                    // Before O there are no channels, so sound and vibration defaults are set on
                    // the notification itself, and lights are left out.
                    Notification.Builder mBuilder = new Notification.Builder(context)
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(strTitle)
                            .setContentText(strMsg)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setAutoCancel(true)
                            .setTicker("RobotDeus");

                    Notification notification = mBuilder.build();
                    notificationmanager.notify(0, notification);
                }
            }
        }
    }
}
