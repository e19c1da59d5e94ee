/*
 * Stand-in for the Sinch phone verification SDK (sign-in service). No verification service
 * answers here: a flash call verification never starts, and its listener hears that initiation
 * failed, so the app goes on to verify by SMS.
 */
package com.sinch.verification;

import android.content.Context;

public class SinchVerification {

    private SinchVerification() {
    }

    public static ConfigBuilder config() {
        return new ConfigBuilder();
    }

    public static Verification createFlashCallVerification(Config config, String phoneNumber, String custom,
                                                           VerificationListener listener) {
        return new Verification(config, phoneNumber, custom, listener);
    }

    public static class ConfigBuilder {

        private String mApplicationKey;
        private Context mContext;

        ConfigBuilder() {
        }

        public ConfigBuilder applicationKey(String applicationKey) {
            mApplicationKey = applicationKey;
            return this;
        }

        public ConfigBuilder context(Context context) {
            mContext = context;
            return this;
        }

        public Config build() {
            return new Config(mApplicationKey, mContext);
        }
    }
}
