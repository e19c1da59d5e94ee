/*
 * Stand-in for the AppLovin ads SDK. There is no ad network here: initialising only logs.
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
        Log.i("AppLovinSdk", "initializeSdk (stand-in: no ads to show)");
    }
}
