/*
 * Stand-in for the AdColony SDK's rewarded (V4VC) video ad. There is no ad network here: show()
 * tells the listener at once that the attempt finished with no fill.
 */
package com.jirbo.adcolony;

import android.util.Log;

public class AdColonyV4VCAd extends AdColonyAd {

    private final String mZoneId;
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd(String zoneId) {
        mZoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        Log.d(AdColony.TAG, "No ad available for zone " + mZoneId);
        mNoFill = true;
        if (mListener != null) {
            mListener.onAdColonyAdAttemptFinished(this);
        }
    }
}
