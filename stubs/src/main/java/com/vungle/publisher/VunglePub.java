/*
 * Stand-in for the Vungle video ads SDK. There is no ad network here: init and the lifecycle
 * calls only log, no ad is ever playable, and playAd() shows nothing.
 */
package com.vungle.publisher;

import android.content.Context;
import android.util.Log;

public class VunglePub {

    private static final String TAG = "VunglePub";
    private static final VunglePub sInstance = new VunglePub();

    private final AdConfig mGlobalAdConfig = new AdConfig();

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return sInstance;
    }

    public boolean init(Context context, String appId) {
        Log.i(TAG, "init " + appId + " (stand-in: no ads to show)");
        return true;
    }

    public AdConfig getGlobalAdConfig() {
        return mGlobalAdConfig;
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public boolean isAdPlayable() {
        return false;
    }

    public void playAd() {
        Log.d(TAG, "playAd: no ad available");
    }
}
