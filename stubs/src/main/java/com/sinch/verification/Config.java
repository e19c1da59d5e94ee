/*
 * Stand-in for the Sinch verification SDK's settings: the application key and context.
 */
package com.sinch.verification;

import android.content.Context;

public class Config {

    private final String mApplicationKey;
    private final Context mContext;

    Config(String applicationKey, Context context) {
        mApplicationKey = applicationKey;
        mContext = context;
    }

    public String getApplicationKey() {
        return mApplicationKey;
    }
}
