/*
 * Keeps the app's settings and user state in one private SharedPreferences file behind typed
 * getters and setters, shared through a cached instance tied to the application context. Every
 * setter goes through a put helper that opens its own editor and calls apply(). A new value is
 * therefore visible to readers at once while the disk write happens in the background. Two setters
 * in a row are two separate writes, not one atomic change. Doubles travel as raw long bits because
 * SharedPreferences has no double type.
 */
package mobile.app.topitup.application;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and user state, kept in one SharedPreferences file. Strings that
 * callers test with isEmpty() read as "" when unset; the auth token reads as null when unset.
 */
public class PreferencesManager {

    /**
     * Renaming this file name or any key below makes existing installs read defaults, because
     * their stored values stay under the old names.
     */
    private static final String PREFERENCES_NAME = "topitup_preferences";

    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_USER_DEVICE_ID = "user_device_id";
    private static final String KEY_USER_MSISDN = "user_msisdn";
    private static final String KEY_USER_REGISTERED = "user_registered";
    private static final String KEY_USER_CREDITS = "user_credits";
    private static final String KEY_USER_CONVERSION_RATE = "user_conversion_rate";
    private static final String KEY_USER_RATE = "user_rate";
    private static final String KEY_EXCHANGE_MIN_CREDITS = "exchange_min_credits";
    private static final String KEY_EXCHANGE_MAX_CREDITS = "exchange_max_credits";
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_CPA_REFERRER = "cpa_referrer";
    private static final String KEY_SPLASH_SCREEN_PASSED = "splash_screen_passed";
    private static final String KEY_SIM_CARD_ENABLED = "sim_card_enabled";
    private static final String KEY_FLASH_CALL_PENDING = "flash_call_pending";
    private static final String KEY_REGISTRATION_FLASHCALL_FAILED = "registration_flashcall_failed";
    private static final String KEY_REGISTRATION_SMS_FAILED = "registration_sms_failed";
    private static final String KEY_FORCE_USER_REGISTRATION = "force_user_registration";
    private static final String KEY_FORCE_APPLICATION_UPDATE = "force_application_update";
    private static final String KEY_GAID_SET = "gaid_set";
    private static final String KEY_GCM_SENT = "gcm_sent";
    private static final String KEY_GCM_REGISTRATION_PENDING = "gcm_registration_pending";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String KEY_DAILY_REWARDS_NOTIFICATION_ENABLED = "daily_rewards_notification_enabled";
    private static final String KEY_DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN = "daily_rewards_notification_times_shown";
    private static final String KEY_DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP = "daily_rewards_notification_last_timestamp";
    private static final String KEY_DAILY_REWARD = "daily_reward";
    private static final String KEY_SHOULD_UPDATE_TRANSACTION_HISTORY = "should_update_transaction_history";
    private static final String KEY_FIRST_TIME_HISTORY_FETCHED = "first_time_history_fetched";
    private static final String KEY_NEXT_FB_SHARE_TIME_AVAILABLE = "next_fb_share_time_available";
    private static final String KEY_APP_USAGE_ENABLING_FAILED = "app_usage_enabling_failed";
    /**
     * The level number is appended to these prefixes. Level 2 credits live under
     * "multilevel_level_credits_2" and level 3 people under "multilevel_level_people_3".
     */
    private static final String KEY_MULTILEVEL_LEVEL_CREDITS = "multilevel_level_credits_";
    private static final String KEY_MULTILEVEL_LEVEL_PEOPLE = "multilevel_level_people_";

    /**
     * Only one instance is cached; getInstance replaces it when it sees a different application
     * context.
     */
    private static PreferencesManager mInstance;

    /**
     * Kept so getInstance can compare it by identity with the caller's application context.
     */
    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesManager(Context appContext) {
        mContext = appContext;
        // MODE_PRIVATE limits the file to this app.
        mPreferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application context (a new application, as in each test, gets its own).
     */
    public static synchronized PreferencesManager getInstance(Context context) {
        // When getApplicationContext() returns null, the given context is used instead, so the
        // comparison below always has a context to test.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // The comparison is by reference. Calls from any Activity of one running app resolve to
        // the same application context and reuse the instance, while a new Application object gets
        // a new one. synchronized keeps two threads from each building an instance.
        if (mInstance == null || mInstance.mContext != appContext) {
            mInstance = new PreferencesManager(appContext);
        }
        return mInstance;
    }

    // --- Storage helpers ---

    private void putString(String key, String value) {
        // Under the SharedPreferences contract, a null value removes the key. setAuthToken(null)
        // makes getAuthToken return null again, and setUserMsisdn(null) makes getUserMsisdn return
        // "".
        mPreferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    private void putDouble(String key, double value) {
        // Raw bits keep the value exact with no rounding: 1.5 is stored as the long
        // 0x3FF8000000000000 and reads back as 1.5.
        mPreferences.edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    private double getDouble(String key) {
        // The bits of 0.0 are 0L, so an unset key reads as 0.0. getLong throws ClassCastException
        // if the key holds a non-long value.
        return Double.longBitsToDouble(mPreferences.getLong(key, Double.doubleToRawLongBits(0)));
    }

    // --- User ---

    public String getAuthToken() {
        // Unlike the other strings, this defaults to null, so a null check tells a missing or
        // cleared token from a stored one.
        return mPreferences.getString(KEY_AUTH_TOKEN, null);
    }

    public void setAuthToken(String authToken) {
        putString(KEY_AUTH_TOKEN, authToken);
    }

    public String getUserDeviceId() {
        return mPreferences.getString(KEY_USER_DEVICE_ID, "");
    }

    public void setUserDeviceId(String userDeviceId) {
        putString(KEY_USER_DEVICE_ID, userDeviceId);
    }

    public String getUserMsisdn() {
        return mPreferences.getString(KEY_USER_MSISDN, "");
    }

    public void setUserMsisdn(String msisdn) {
        putString(KEY_USER_MSISDN, msisdn);
    }

    public boolean isUserRegistered() {
        // Reads false until setUserRegistered(true) is stored, so a fresh install or cleared data
        // reads as unregistered.
        return mPreferences.getBoolean(KEY_USER_REGISTERED, false);
    }

    public void setUserRegistered(boolean registered) {
        putBoolean(KEY_USER_REGISTERED, registered);
    }

    public int getUserCredits() {
        // Unset credits read 0, the same as a real balance of zero.
        return mPreferences.getInt(KEY_USER_CREDITS, 0);
    }

    public void setUserCredits(int credits) {
        putInt(KEY_USER_CREDITS, credits);
    }

    // --- Redeem ---

    public double getUserConversionRate() {
        // Read through getDouble, so an unset conversion rate is 0.0.
        return getDouble(KEY_USER_CONVERSION_RATE);
    }

    public void setUserConversionRate(double conversionRate) {
        putDouble(KEY_USER_CONVERSION_RATE, conversionRate);
    }

    public double getUserRate() {
        return getDouble(KEY_USER_RATE);
    }

    public void setUserRate(double rate) {
        putDouble(KEY_USER_RATE, rate);
    }

    public int getExchangeMinCredits() {
        // Both limits read 0 when unset, so until the real values are stored the minimum and
        // maximum are equal.
        return mPreferences.getInt(KEY_EXCHANGE_MIN_CREDITS, 0);
    }

    public void setExchangeMinCredits(int minCredits) {
        putInt(KEY_EXCHANGE_MIN_CREDITS, minCredits);
    }

    public int getExchangeMaxCredits() {
        return mPreferences.getInt(KEY_EXCHANGE_MAX_CREDITS, 0);
    }

    public void setExchangeMaxCredits(int maxCredits) {
        putInt(KEY_EXCHANGE_MAX_CREDITS, maxCredits);
    }

    // --- Referrers ---

    public String getInstallReferrer() {
        return mPreferences.getString(KEY_INSTALL_REFERRER, "");
    }

    public void setInstallReferrer(String referrer) {
        putString(KEY_INSTALL_REFERRER, referrer);
    }

    public String getCpaReferrer() {
        return mPreferences.getString(KEY_CPA_REFERRER, "");
    }

    public void setCpaReferrer(String referrer) {
        putString(KEY_CPA_REFERRER, referrer);
    }

    // --- Registration ---

    public boolean isSplashScreenPassed() {
        return mPreferences.getBoolean(KEY_SPLASH_SCREEN_PASSED, false);
    }

    public void setSplashScreenPassed(boolean passed) {
        putBoolean(KEY_SPLASH_SCREEN_PASSED, passed);
    }

    public boolean isSimCardEnabled() {
        return mPreferences.getBoolean(KEY_SIM_CARD_ENABLED, false);
    }

    public void setSimCardEnabled(boolean enabled) {
        putBoolean(KEY_SIM_CARD_ENABLED, enabled);
    }

    public boolean isFlashCallPending() {
        // The flag persists across process restarts and stays true until false is stored; nothing
        // in this class clears it.
        return mPreferences.getBoolean(KEY_FLASH_CALL_PENDING, false);
    }

    public void setFlashCallPending(boolean pending) {
        putBoolean(KEY_FLASH_CALL_PENDING, pending);
    }

    public void setRegistrationFlashcallFailed(boolean failed) {
        putBoolean(KEY_REGISTRATION_FLASHCALL_FAILED, failed);
    }

    public void setRegistrationSmsFailed(boolean failed) {
        putBoolean(KEY_REGISTRATION_SMS_FAILED, failed);
    }

    public void setForceUserRegistration(boolean force) {
        putBoolean(KEY_FORCE_USER_REGISTRATION, force);
    }

    public void setForceApplicationUpdate(boolean force) {
        putBoolean(KEY_FORCE_APPLICATION_UPDATE, force);
    }

    // --- GCM / advertising id ---

    public boolean isGaidSet() {
        return mPreferences.getBoolean(KEY_GAID_SET, false);
    }

    public boolean isGcmSent() {
        return mPreferences.getBoolean(KEY_GCM_SENT, false);
    }

    public void setGcmSent(boolean sent) {
        putBoolean(KEY_GCM_SENT, sent);
    }

    public boolean isGcmRegistrationPending() {
        return mPreferences.getBoolean(KEY_GCM_REGISTRATION_PENDING, false);
    }

    public void setGcmRegistrationPending(boolean pending) {
        putBoolean(KEY_GCM_REGISTRATION_PENDING, pending);
    }

    // --- Notifications ---

    public boolean isNotificationEnabled() {
        // The only boolean here that defaults to true: notifications count as enabled until false
        // is stored.
        return mPreferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled);
    }

    public boolean isDailyRewardsNotificationEnabled() {
        return mPreferences.getBoolean(KEY_DAILY_REWARDS_NOTIFICATION_ENABLED, false);
    }

    public void setDailyRewardsNotificationEnabled(boolean enabled) {
        putBoolean(KEY_DAILY_REWARDS_NOTIFICATION_ENABLED, enabled);
    }

    public int getDailyRewardsNotificationTimesShown() {
        // Reads 0 until a count is stored.
        return mPreferences.getInt(KEY_DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN, 0);
    }

    public void setDailyRewardsNotificationTimesShown(int timesShown) {
        putInt(KEY_DAILY_REWARDS_NOTIFICATION_TIMES_SHOWN, timesShown);
    }

    public long getDailyRewardsNotificationLastTimestamp() {
        // Reads 0L when unset, which compares as earlier than any positive timestamp.
        return mPreferences.getLong(KEY_DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP, 0L);
    }

    public void setDailyRewardsNotificatioLastTimestamp(long timestamp) {
        putLong(KEY_DAILY_REWARDS_NOTIFICATION_LAST_TIMESTAMP, timestamp);
    }

    // --- Rewards and history ---

    public void setDailyReward(long timestamp) {
        putLong(KEY_DAILY_REWARD, timestamp);
    }

    public boolean shouldUpdateTransactionHistory() {
        // Defaults to false, so a history refresh is flagged only after true is stored.
        return mPreferences.getBoolean(KEY_SHOULD_UPDATE_TRANSACTION_HISTORY, false);
    }

    public void setShouldUpdateTransactionHistory(boolean shouldUpdate) {
        putBoolean(KEY_SHOULD_UPDATE_TRANSACTION_HISTORY, shouldUpdate);
    }

    public void setFirstTimeHistoryFetched(boolean fetched) {
        putBoolean(KEY_FIRST_TIME_HISTORY_FETCHED, fetched);
    }

    public void setNextFbShareTimeAvailable(long timestamp) {
        putLong(KEY_NEXT_FB_SHARE_TIME_AVAILABLE, timestamp);
    }

    public void setAppUsageEnablingFailed(boolean failed) {
        putBoolean(KEY_APP_USAGE_ENABLING_FAILED, failed);
    }

    // --- Multilevel ---

    public int getMultilevelLevel1Credits() {
        // The int is appended by string concatenation, giving the key
        // "multilevel_level_credits_1".
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL_CREDITS + 1, 0);
    }

    public void setMultilevelLevel1Credits(int credits) {
        putInt(KEY_MULTILEVEL_LEVEL_CREDITS + 1, credits);
    }

    public int getMultilevelLevel2Credits() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL_CREDITS + 2, 0);
    }

    public void setMultilevelLevel2Credits(int credits) {
        putInt(KEY_MULTILEVEL_LEVEL_CREDITS + 2, credits);
    }

    public int getMultilevelLevel3Credits() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL_CREDITS + 3, 0);
    }

    public void setMultilevelLevel3Credits(int credits) {
        putInt(KEY_MULTILEVEL_LEVEL_CREDITS + 3, credits);
    }

    /**
     * People counts use their own prefix, so level 1 credits and level 1 people never share a key.
     */
    public int getMultilevelLevel1People() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL_PEOPLE + 1, 0);
    }

    public void setMultilevelLevel1People(int people) {
        putInt(KEY_MULTILEVEL_LEVEL_PEOPLE + 1, people);
    }

    public int getMultilevelLevel2People() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL_PEOPLE + 2, 0);
    }

    public void setMultilevelLevel2People(int people) {
        putInt(KEY_MULTILEVEL_LEVEL_PEOPLE + 2, people);
    }

    public int getMultilevelLevel3People() {
        return mPreferences.getInt(KEY_MULTILEVEL_LEVEL_PEOPLE + 3, 0);
    }

    public void setMultilevelLevel3People(int people) {
        putInt(KEY_MULTILEVEL_LEVEL_PEOPLE + 3, people);
    }
}
