/*
 * Stand-in for a Sinch flash call verification. No verification service answers here:
 * initiate() tells the listener, on the main thread, that initiation failed (InvalidInputException
 * for a number not in E.164 form, else ServiceErrorException).
 */
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Verification {

    private static final String TAG = "SinchVerification";

    private final Config mConfig;
    private final String mPhoneNumber;
    private final String mCustom;
    private final VerificationListener mListener;

    Verification(Config config, String phoneNumber, String custom, VerificationListener listener) {
        mConfig = config;
        mPhoneNumber = phoneNumber;
        mCustom = custom;
        mListener = listener;
    }

    public void initiate() {
        final Exception failure;
        if (mPhoneNumber == null || !mPhoneNumber.matches("\\+[0-9]{6,15}")) {
            failure = new InvalidInputException("Phone number is not in E.164 form: " + mPhoneNumber);
        } else {
            failure = new ServiceErrorException("No verification service is available for key "
                    + mConfig.getApplicationKey());
        }
        Log.i(TAG, "Flash call verification of " + mPhoneNumber + " (" + mCustom + ") failed: "
                + failure.getMessage());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onInitiationFailed(failure);
            }
        });
    }
}
