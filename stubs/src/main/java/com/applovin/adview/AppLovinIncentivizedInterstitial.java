/*
 * Stand-in for the AppLovin SDK's rewarded video. There is no ad network here: preloading loads
 * nothing, so an ad is never ready to display and show() shows nothing.
 */
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinIncentivizedInterstitial {

    private static final String TAG = "AppLovinIncentivized";

    private String mUserIdentifier;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userIdentifier) {
        mUserIdentifier = userIdentifier;
    }

    /** The app passes no load listener; nothing is loaded here. */
    public void preload(Object loadListener) {
        Log.d(TAG, "preload: no ad available");
    }

    public boolean isAdReadyToDisplay() {
        return false;
    }

    /** The app passes no reward or playback listener; with no ad, none is called. */
    public void show(Context context, Object rewardListener, Object playbackListener,
                     AppLovinAdDisplayListener displayListener) {
        Log.d(TAG, "show: no ad available");
    }
}
