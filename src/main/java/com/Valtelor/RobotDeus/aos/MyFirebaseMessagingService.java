/*
 * Shows incoming Firebase messages as notifications that open MainActivity. Whether a notification
 * appears depends on the day and night flags that MainActivity stores in the "C2" preferences,
 * checked against the current hour. Keys that are missing read as false, so nothing is shown until
 * one of MainActivity's push setters has run. Unlike LocalPushBroadcast, this path does not check
 * PRJVAR.bAppRunned. It shares the same channel id and notification id 0, so a remote notification
 * and a local one replace each other.
 */
package com.Valtelor.RobotDeus.aos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String LOG_TAG = "C2AndroidLib";

    private final String PreferencesName = "C2";

    public MyFirebaseMessagingService()
    {
        // Logs under the library tag each time the service instance is created.
        Log.d(LOG_TAG, "Create MyFirebaseMessagingService");
    }

    /**
     * Gets Push State
     */
    public boolean GetPushState()
    {
        // Reads the stored preferences, not MainActivity's static fields, so it reflects only
        // values the setters have written.
        boolean bResult = false;

        SharedPreferences slist = this.getSharedPreferences(PreferencesName, MODE_PRIVATE);

        if(slist != null)
        {
            boolean bAMPush = slist.getBoolean("PushDay", false);
            boolean bPMPush = slist.getBoolean("PushNight", false);

            if(bAMPush || bPMPush)
            {
                long DayTimeLimit = 9;
                long NightTimeLimit = 20;

                Calendar calendar = Calendar.getInstance();
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // The same windows as MainActivity.GetPushState: hours 9 to 19 need PushDay, and
                // any other hour needs PushNight.
                if(hour >= DayTimeLimit && hour < NightTimeLimit && bAMPush == true)
                {
                    bResult = true;
                }
                else if((hour < DayTimeLimit || hour >= NightTimeLimit) && bPMPush == true)
                {
                    bResult = true;
                }
                else
                {
                    bResult = false;
                }
            }
        }

        return bResult;
    }

    /**
     * Gets Called when Message Received
     * @param remoteMessage:
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        SendNotification(remoteMessage);
    }


    private void SendNotification(RemoteMessage remoteMsg)
    {
        // The title is always the app name. The body comes from the notification payload, and a
        // data-only message gets an empty text.
        String Title = getString(R.string.app_name);
        String Msg = "";
        if(remoteMsg.getNotification() != null)
        {
            Msg = remoteMsg.getNotification().getBody();
        }

        boolean IsPush = GetPushState();
        if (IsPush)
        {
            NotificationManager notificationmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity on top instead of
            // stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            String channelId = "default_channel_id"; // 여기서 채널아이디를 만든다!
            String channelDescription = "Default Channel"; // 여기서 채널 설명을 써준다!
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A channel already created by LocalPushBroadcast under this id is reused as is.
                NotificationChannel channel = notificationmanager.getNotificationChannel(channelId);
                if(channel == null) {
                    channel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH); // 채널을 생성한다!
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    notificationmanager.createNotificationChannel(channel); // 채널을 시스템에 등록한다.
                }
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(Title)
                        .setSmallIcon(R.drawable.ic_noti_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentText(Msg)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setTicker("RobotDeus")
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                Notification notification = mBuilder.build();
                notificationmanager.notify(0, notification);
            } else {
                Notification.Builder mBuilder = new Notification.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_noti_small)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(Title)
                        .setContentText(Msg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setTicker("RobotDeus");

                Notification notification = mBuilder.build();
                notificationmanager.notify(0, notification);
            }
        }
    }
}
