/*
 * Stand-in for the AdColony video ads SDK. There is no ad network here: configuring, resuming
 * and pausing only keep the settings and log them. No ad is ever available.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class AdColony {

    static final String TAG = "AdColony";

    private static String sCustomId;

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        Log.i(TAG, "configure " + appId + " zones " + Arrays.toString(zoneIds) + " options " + clientOptions
                + " (stand-in: no ads to show)");
    }

    public static void setCustomID(String customId) {
        sCustomId = customId;
    }

    public static void resume(Activity activity) {
        Log.d(TAG, "resume");
    }

    public static void pause() {
        Log.d(TAG, "pause");
    }
}
