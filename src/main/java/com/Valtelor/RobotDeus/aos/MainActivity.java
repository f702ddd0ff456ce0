/*
 * Unity host activity for the game. At startup it refuses rooted devices, switches to fullscreen
 * and asks for storage read permission, and it keeps PRJVAR.bAppRunned true only while it is
 * created or resumed. Its public helpers report time zone, language, country and storage sizes.
 * Local notifications are scheduled as alarms aimed at LocalPushBroadcast. Day and night push
 * permissions are held in static fields and also written to the "C2" preferences under PushDay and
 * PushNight, which is where MyFirebaseMessagingService reads them.
 */
package com.Valtelor.RobotDeus.aos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends UnityPlayerActivity {
    private static final String LOG_TAG = "C2AndroidLib";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int PERMISSION = 1;
    /**
     * Static so that LocalPushBroadcast can reach them through GetPushState without an activity
     * instance. Both start true until a setter runs.
     */
    public static boolean IsAMPushAllow = true;
    public static boolean IsPMPushAllow = true;

    /**
     * Preferences file name that MyFirebaseMessagingService also opens, so the two must match.
     */
    private final String PreferencesName = "C2";

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Any player left in the field is quit and cleared before super.onCreate sets up the
        // activity's player.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // finish() does not return here, so onCreate keeps running, and the required
        // super.onCreate call still happens.
        if (CheckRootingState())
        {
            ToastMessage("Impossible to root phone ");
            finish();
        }

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 외부 저장소 읽기 권한 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // This can return true from a stored preference even when the permission was never
            // granted, and then the request is skipped.
            if (!CheckPermissionState(android.Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                CheckPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if(!TextUtils.isEmpty(refreshedToken)) {

        }
        // Marks the game as in the foreground so that LocalPushBroadcast suppresses alarm
        // notifications.
        PRJVAR.bAppRunned = true;
    }

    /**
     * Any device where starting "su" does not throw counts as rooted. The started process is
     * destroyed at once, which also closes its streams.
     */
    private boolean CheckRootingState()
    {
        boolean isRooting = false;

        try
        {
            // exec throws, usually IOException, when no su binary can be started. The catch below
            // then leaves the result false.
            Runtime.getRuntime().exec("su").destroy();

            isRooting = true;
        }
        catch (Exception e)
        {
            isRooting = false;
        }

        return isRooting;
    }


    /**
     * commit writes synchronously, and its boolean result is ignored.
     */
    private void onSaveSharedPreference(String Key, boolean value)
    {
        SharedPreferences pref = this.getSharedPreferences(PreferencesName, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Key, value);
        editor.commit();
    }

    /**
     * A key that was never stored reads as false.
     */
    private boolean onLoadSharedPreference(String Key)
    {
        SharedPreferences slist = this.getSharedPreferences(PreferencesName, MODE_PRIVATE);

        boolean bResult = false;

        if(slist != null)
        {
            bResult = slist.getBoolean(Key, false);
        }
        return bResult;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only PERMISSION is handled; any other request code does nothing.
        switch (requestCode) {
            case PERMISSION: {
                // An empty grantResults array, as with an interrupted request, is treated like a
                // denial, but nothing is stored for it.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission Denied
                    if (grantResults.length > 0
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                    {
                        // The user denied and no rationale should be shown. Storing true under the
                        // permission's name makes CheckPermissionState report true from then on,
                        // so onCreate stops asking again.
                        onSaveSharedPreference(permissions[0], true);
                    }
                }
            }
            return;
        }
    }

    public boolean CheckPermissionState(String strPermission)
    {
        boolean bResult = false;

        // Below Android M, permissions are granted at install time, so the check always passes.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            bResult = true;
        }
        else
        {
            // The stored flag from onRequestPermissionsResult is checked first, and the live
            // permission check runs only when it is false.
            bResult = onLoadSharedPreference(strPermission);
            if(bResult == false)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(this, strPermission);

                if(permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    public void CheckPermission(String strPermission)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(this, strPermission);
        // A dialog is requested only when the permission is missing. The answer comes back in
        // onRequestPermissionsResult under PERMISSION.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if( !ActivityCompat.shouldShowRequestPermissionRationale(this, strPermission))
            {
                ActivityCompat.requestPermissions(this, new String[] {strPermission}, PERMISSION);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {strPermission}, PERMISSION);
            }
        }
    }

    @Override protected void onDestroy ()
    {
        // The Unity player is shut down before the base class tears the activity down.
        mUnityPlayer.quit();
        super.onDestroy();

        PRJVAR.bAppRunned = false;
    }

    // Pause Unity
    @Override protected void onPause()
    {
        mUnityPlayer.pause();
        super.onPause();

        // Clearing the flag on pause lets alarms that fire while the game is in the background
        // reach the notification tray.
        PRJVAR.bAppRunned = false;
    }

    // Resume Unity
    @Override protected void onResume()
    {
        mUnityPlayer.resume();
        super.onResume();

        // Set again on resume so that local alarms stay silent while the game is on screen.
        PRJVAR.bAppRunned = true;
    }

    public void ToastMessage(final String szMsg)
    {
        // Runs on the UI thread, so it can be called from threads other than the UI thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(getApplicationContext(), szMsg, Toast.LENGTH_SHORT).show();
            }});

    }

    /**
     * Function return TimeZone Code example("Asia/Seoul", ...)
     */
    public String GetTimeZone()
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        return tz.getID();
    }

    /**
     * Function return LanguageCode example("en", "ko", ...)
     */
    public String GetLanguageCode()
    {
        Locale ls = this.getResources().getConfiguration().locale;
        String uc = "en";

        if (ls != null) {
            // Chinese keeps its region because the script differs, so "zh" with country "cn"
            // becomes "zh-CN". Java's Locale reports the old codes iw, in and ji, and these are
            // mapped back to he, id and yi.
            uc = ls.getLanguage().toLowerCase();

            if (uc.equals("zh")) {
                uc += "-" + ls.getCountry().toUpperCase();
            } else if (uc.equals("iw")) {
                uc = "he";
            } else if (uc.equals("in")) {
                uc = "id";
            } else if (uc.equals("ji")) {
                uc = "yi";
            }
        }

        return uc;
    }

    /**
     * Function to find the two-letter ISO country code ("ZZ" if unknown)
     */
    public String GetISOCode()
    {
        String strISO = "ZZ";
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Empty when there is no SIM or network; the locale country is used then.
        String country = mTelephonyMgr.getNetworkCountryIso();
        if (!TextUtils.isEmpty(country))
        {
            // A network country longer than two characters leaves the result at "ZZ". For example,
            // "us" becomes "US".
            if (country.length() <= 2)
            {
                strISO = country.toUpperCase();
            }
        } else
        {
            // use locale country
            Locale ls = this.getResources().getConfiguration().locale;
            if (ls != null)
            {
                country = ls.getCountry();
                // The locale country may be empty, for example in a language-only locale, and then
                // "ZZ" is kept.
                if (!country.isEmpty() && country.length() <= 2)
                {
                    strISO = ls.getCountry().toUpperCase();
                }
            }
        }
        return strISO;
    }

    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // Size in bytes is blocks times block size. For example, 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000.
        return totalBlocks * blockSize;
    }

    public long getInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    public long getTotalExternalMemorySize() {
        // Returns -1 unless external storage is mounted read-write.
        if (isStorage(true)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

    public long getExternalMemorySize() {
        if (isStorage(true)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * With requireWriteAccess true, only MEDIA_MOUNTED counts. With false, MEDIA_MOUNTED_READ_ONLY
     * is also accepted.
     */
    private boolean isStorage(boolean requireWriteAccess) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * 특정시간이후에(초단위로설정) 로컬푸시를 공급한다
     * @param iLocalPushID : 로컬푸시 아이디
     * @param strTitle : 제목
     * @param strMsg : 내용
     * @param lPushSec : 보내는 시간
     */
    public void SetLocalPush(int iLocalPushID, String strTitle, String strMsg, long lPushSec)
    {
        // Delegates directly, so it schedules exactly as AddLocalPush does.
        AddLocalPush(iLocalPushID, strTitle, strMsg, lPushSec);
    }

    /**
     * 로컬푸시를 추가한다.
     * @param iLocalPushID : 로컬푸시 아이디
     * @param strTitle : 제목
     * @param strMsg : 내용
     * @param lPushSec : 보내는 시간
     */
    public void AddLocalPush(int iLocalPushID, String strTitle, String strMsg, long lPushSec)
    {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, LocalPushBroadcast.class);
        intent.putExtra("LocalPushID", iLocalPushID);
        intent.putExtra("Title", strTitle);
        intent.putExtra("Message", strMsg);

        // The push id is used as the request code, so each id gets its own alarm. Scheduling the
        // same id again updates its extras through FLAG_UPDATE_CURRENT, and it replaces the
        // earlier alarm, since the PendingIntents are equal.
        PendingIntent sender = PendingIntent.getBroadcast(this, iLocalPushID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Seconds are turned into epoch milliseconds as a long, so lPushSec 60 fires at now +
        // 60000 ms. RTC_WAKEUP wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()  + (1000 * lPushSec), sender);
    }


    /**
     * 로컬푸시를 취소한다
     * @param iLocalPushID : 로컬푸시 아이디
     */
    public void CancelLocalPush(int iLocalPushID)
    {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // 예약한 명령어와 intent가 일치해야함
        Intent intent = new Intent(this, LocalPushBroadcast.class);
        // PendingIntent matching ignores extras, so a bare intent to the same receiver with the
        // same id finds the alarm set by AddLocalPush.
        PendingIntent sender = PendingIntent.getBroadcast(this, iLocalPushID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 취소
        if (sender != null) {
            am.cancel(sender);
            // Cancels the PendingIntent itself as well as the alarm.
            sender.cancel();
        }
    }

    /**
     * 낮시간 푸시보내는 권한을 셋업
     * @param isAMPushAllow : 아침시간에서 로컬푸시보내는 권한
     */
    public void SetAMPushState(boolean isAMPushAllow)
    {
        IsAMPushAllow = isAMPushAllow;
        // Persisted under "PushDay" so that MyFirebaseMessagingService, which reads only
        // preferences, sees the change.
        onSaveSharedPreference("PushDay", IsAMPushAllow);
    }

    /**
     * 으후시간로컬푸시보내는 권한
     * @param isPMPushAllow
     */
    public void SetPMPushState(boolean isPMPushAllow)
    {
        IsPMPushAllow = isPMPushAllow;
        onSaveSharedPreference("PushNight", IsPMPushAllow);
    }

    /**
     * 로컬푸시보내는 권한을 셋업
     * @param isAMPushAllow  : 아침시간에서 로컬푸시보내는 권한
     * @param isPMPushAllow  : 으후시간로컬푸시보내는 권한
     */
    public void SetPushState(boolean isAMPushAllow, boolean isPMPushAllow)
    {
        // Both static fields are set before both keys are written, so the in-process and stored
        // values end up the same.
        IsAMPushAllow = isAMPushAllow;
        IsPMPushAllow = isPMPushAllow;

        onSaveSharedPreference("PushDay", IsAMPushAllow);
        onSaveSharedPreference("PushNight", IsPMPushAllow);
    }

    /**
     * Static so that LocalPushBroadcast can call it without an activity.
     */
    public static boolean GetPushState()
    {
        boolean bResult = false;
        if(IsAMPushAllow || IsPMPushAllow)
        {
            long DayTimeLimit = 9;
            long NightTimeLimit = 20;

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Day runs from 9:00 up to 19:59 and night covers the rest. At hour 14 only
            // IsAMPushAllow matters, while at hour 22 or hour 7 only IsPMPushAllow does.
            if(hour >= DayTimeLimit && hour < NightTimeLimit && IsAMPushAllow == true)
            {
                bResult = true;
            }
            else if((hour < DayTimeLimit || hour >= NightTimeLimit) && IsPMPushAllow == true)
            {
                bResult = true;
            }
            else
            {
                bResult = false;
            }
        }

        return bResult;
    }
}
