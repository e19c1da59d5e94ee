/*
 * Obtains a GCM registration id on a background thread and saves it in private SharedPreferences
 * with the installed version code. It reports success or failure through an
 * OnGcmRegisteredListener, posted to the main looper. getRegistrationId reads the saved id back
 * and drops it once the version code has changed, so a caller can check it first and register only
 * on null. The listener field is read when each callback runs, so whichever listener is set at
 * that moment is called.
 */
package mobile.app.topitup.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobile.app.topitup.listener.OnGcmRegisteredListener;

/**
 * Registers the device with GCM off the main thread, stores the registration id with the app
 * version it was made for, and answers the listener on the main thread.
 */
public class OfferWallRegistrar {

    private static final String GCM_PREFERENCES = "topitup_gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_APP_VERSION = "app_version";

    private final Context mContext;
    private OnGcmRegisteredListener mListener;

    public OfferWallRegistrar(Context context) {
        // Only the application context is kept; it serves the preferences, the package manager and
        // GCM from the background thread.
        mContext = context.getApplicationContext();
    }

    /**
     * Callers that do not implement OnGcmRegisteredListener (RegistrationActivity) get no
     * callbacks.
     */
    public void setOnRegisteredListener(Object listener) {
        mListener = listener instanceof OnGcmRegisteredListener ? (OnGcmRegisteredListener) listener : null;
    }

    /**
     * The stored registration id, or null when none is stored or it was made by another app
     * version.
     */
    public String getRegistrationId() {
        SharedPreferences preferences = getPreferences();
        String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
        if (registrationId == null || registrationId.isEmpty()) {
            return null;
        }
        // A missing version reads as Integer.MIN_VALUE. A stored id counts only if its saved
        // version equals the current one, so after an update it reads as null until registered
        // again.
        if (preferences.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion()) {
            return null;
        }
        return registrationId;
    }

    public void registerInBackground(final String senderId) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // register is a blocking network call, so it runs on this thread. The id is
                    // stored before the callback is posted.
                    final String registrationId =
                            GoogleCloudMessaging.getInstance(mContext).register(senderId);
                    storeRegistrationId(registrationId);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.OnGcmRegistered(registrationId);
                            }
                        }
                    });
                } catch (final IOException e) {
                    // Only IOException is caught. The error goes to the listener on the main
                    // thread, and nothing is stored.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.OnGcmRegistrationError(e);
                            }
                        }
                    });
                }
            }
        }, "OfferWallRegistrar").start();
    }

    private void storeRegistrationId(String registrationId) {
        getPreferences().edit()
                .putString(KEY_REGISTRATION_ID, registrationId)
                .putInt(KEY_APP_VERSION, getAppVersion())
                .apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(GCM_PREFERENCES, Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            return mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A version code of 0 is then used both when storing and when comparing.
            return 0;
        }
    }
}
