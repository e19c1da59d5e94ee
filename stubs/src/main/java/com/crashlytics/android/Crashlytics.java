/*
 * Stand-in for the Crashlytics crash reporting SDK. Here a logged line goes to the Android log
 * only; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private Crashlytics() {
    }

    public static void log(int priority, String tag, String msg) {
        // Log.println refuses a null message; callers pass exception messages that may be null.
        Log.println(priority, tag, String.valueOf(msg));
    }
}
