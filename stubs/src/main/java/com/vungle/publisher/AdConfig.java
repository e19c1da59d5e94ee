/*
 * Stand-in for the Vungle SDK's ad settings. It only keeps what the app sets; this stand-in
 * never plays an ad.
 */
package com.vungle.publisher;

public class AdConfig {

    private boolean mSoundEnabled;
    private Orientation mOrientation;
    private boolean mIncentivized;
    private String mIncentivizedUserId;

    public void setSoundEnabled(boolean soundEnabled) {
        mSoundEnabled = soundEnabled;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setIncentivized(boolean incentivized) {
        mIncentivized = incentivized;
    }

    public void setIncentivizedUserId(String userId) {
        mIncentivizedUserId = userId;
    }
}
