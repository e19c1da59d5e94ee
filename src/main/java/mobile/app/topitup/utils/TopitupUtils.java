/*
 * Static helpers that read device and install state through Android system services and
 * SharedPreferences. checkAppStart keeps the last started version code in its own preferences
 * file, and the usage-access and network helpers query AppOpsManager and TelephonyManager.
 * getRawPhoneNumber normalises a number string. Both scheduler methods build their PendingIntent
 * for DailyRewardsNotificationIntentService through one private helper, so the cancel call matches
 * the alarm the init call set.
 */
package mobile.app.topitup.utils;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.service.DailyRewardsNotificationIntentService;

/**
 * App-wide helpers: how the app was started, the usage-access check, network and device ids,
 * phone number cleaning and the daily-rewards reminder alarm.
 */
public class TopitupUtils {

    public enum AppStart {
        FIRST_TIME, NEW_VERSION, NORMAL
    }

    private static final String APP_START_PREFERENCES = "topitup_app_start";
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";
    /**
     * Fixed request code shared by scheduling and cancelling; together with the same intent it
     * makes both calls refer to one PendingIntent.
     */
    private static final int DAILY_REWARDS_REQUEST_CODE = 4321;

    /**
     * Compares the stored version code of the last start with the installed one and stores the
     * installed one.
     */
    public static AppStart checkAppStart(Context context) {
        int currentVersionCode;
        try {
            currentVersionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Without the package info nothing is stored, and the start counts as NORMAL.
            return AppStart.NORMAL;
        }

        SharedPreferences preferences = context.getSharedPreferences(APP_START_PREFERENCES,
                Context.MODE_PRIVATE);
        int lastVersionCode = preferences.getInt(KEY_LAST_VERSION_CODE, -1);
        // The installed version is saved before the comparison, so a second call in the same run
        // returns NORMAL.
        preferences.edit().putInt(KEY_LAST_VERSION_CODE, currentVersionCode).apply();

        if (lastVersionCode == -1) {
            return AppStart.FIRST_TIME;
        } else if (lastVersionCode < currentVersionCode) {
            return AppStart.NEW_VERSION;
        }
        return AppStart.NORMAL;
    }

    /**
     * Whether the user granted usage access (always true below API 21, which has no such access).
     */
    public static boolean checkIfAppHasAccessPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT, the state before the user chooses, gives false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * "MCC" and "MNC" of the current network operator, or null without one.
     */
    public static HashMap<String, String> getUserNetworkInfo(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        // An operator string shorter than four characters, such as an empty one, can't hold a
        // three-digit MCC with a code after it.
        if (networkOperator == null || networkOperator.length() < 4) {
            return null;
        }
        HashMap<String, String> networkInfo = new HashMap<>();
        // The MCC is the first three characters and the MNC the rest: "310260" gives MCC "310" and
        // MNC "260".
        networkInfo.put("MCC", networkOperator.substring(0, 3));
        networkInfo.put("MNC", networkOperator.substring(3));
        return networkInfo;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Digits only, with a leading "+" kept as the international "00": "+34 600-11 22" gives
     * "00346001122".
     */
    public static String getRawPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            return "";
        }
        String trimmed = phoneNumber.trim();
        String digits = trimmed.replaceAll("[^0-9]", "");
        // The "+" is tested on the trimmed input because the digit filter has already dropped it
        // from digits.
        return trimmed.startsWith("+") ? "00" + digits : digits;
    }

    /**
     * Starts the daily alarm that runs DailyRewardsNotificationIntentService, first a day from now.
     */
    public static void initDailyRewardsNotificationScheduler() {
        Context context = TopitupApplication.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm set with an equal PendingIntent replaces the earlier one, so calling this again
        // moves the schedule rather than adding a second alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
                getDailyRewardsPendingIntent(context));
    }

    public static void cancelDailyRewardsScheduler() {
        Context context = TopitupApplication.getInstance().getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getDailyRewardsPendingIntent(context);
        alarmManager.cancel(pendingIntent);
        // After the alarm is removed, cancelling the PendingIntent as well invalidates the token
        // itself.
        pendingIntent.cancel();
    }

    private static PendingIntent getDailyRewardsPendingIntent(Context context) {
        Intent intent = new Intent(context, DailyRewardsNotificationIntentService.class);
        return PendingIntent.getService(context, DAILY_REWARDS_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
