/*
 * Turns server JSON records into Transaction models, with one static parser per transaction type,
 * and moves the multilevel referral and notification settings between JSON and PreferencesManager
 * in both directions. The transaction parsers share one pattern: read fields with the throwing
 * getters, build a Transaction tagged with a fixed Transaction.Type, and on JSONException print
 * the stack trace and return null, so callers must check for null. parsePreferencesFromServer and
 * preferenceToJson use the same eight keys, so an object built by preferenceToJson can be passed
 * back to parsePreferencesFromServer. No state is held between calls.
 */
package mobile.app.topitup.utils;

import android.content.Context;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Requires id, date and credits. The status is not read from the JSON but set to SUCCESSFULL,
     * and the type is VIDEO. A missing key, or a credits value that getInt cannot turn into a
     * number, throws JSONException and leaves the result null.
     */
    public static Transaction parseVideoTransaction(JSONObject jsonObject) {
        Transaction vungleTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String date = jsonObject.getString("date");
            String status = Transaction.Status.SUCCESSFULL.name();
            int credits = jsonObject.getInt("credits");

            // The status comes from an enum constant name that is already upper case, so
            // toUpperCase changes nothing here; it only has an effect in parseTopupTransaction,
            // where the status comes from the server.
            vungleTransaction = new Transaction(Transaction.Type.VIDEO.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return vungleTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type COINUP and the same three required keys.
     */
    public static Transaction parseCoinupTransaction(JSONObject jsonObject) {
        Transaction coinupTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String date = jsonObject.getString("date");
            String status = Transaction.Status.SUCCESSFULL.name();
            int credits = jsonObject.getInt("credits");

            coinupTransaction = new Transaction(Transaction.Type.COINUP.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return coinupTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type REGISTRATION.
     */
    public static Transaction parseRegistrationTransaction(JSONObject jsonObject) {
        Transaction registrationTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String date = jsonObject.getString("date");
            String status = Transaction.Status.SUCCESSFULL.name();
            int credits = jsonObject.getInt("credits");

            registrationTransaction = new Transaction(Transaction.Type.REGISTRATION.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return registrationTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type REFERRAL.
     */
    public static Transaction parseReferralTransaction(JSONObject jsonObject) {
        Transaction referralTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String date = jsonObject.getString("date");
            String status = Transaction.Status.SUCCESSFULL.name();
            int credits = jsonObject.getInt("credits");

            referralTransaction = new Transaction(Transaction.Type.REFERRAL.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return referralTransaction;
    }

    /**
     * Unlike the other parsers, this one takes the status from the response and upper-cases it, so
     * "pending" becomes "PENDING". Nine keys are required: id, status, value, currency, msisdn,
     * date, country_code, carrier and credits. If any one of them is missing, the whole result is
     * null. The value is kept as a string.
     */
    public static Transaction parseTopupTransaction(JSONObject jsonObject) {
        Transaction topupTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = jsonObject.getString("status");
            String value         = jsonObject.getString("value");
            String currency      = jsonObject.getString("currency");
            String msisdn        = jsonObject.getString("msisdn");
            String date          = jsonObject.getString("date");
            String countryCode   = jsonObject.getString("country_code");
            String carrier       = jsonObject.getString("carrier");
            int credits          = jsonObject.getInt("credits");

            // This overload takes its arguments in the order type, status, date, id, value,
            // msisdn, currency, carrier, country code, credits, which differs from the order the
            // fields are read above, so keep the two lists aligned when editing.
            topupTransaction = new Transaction(Transaction.Type.TOPUP.name(), status.toUpperCase(), date, transactionId, value, msisdn, currency, carrier, countryCode, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return topupTransaction;
    }

    /**
     * Also requires a name key, which is passed as the offer name to the six-argument constructor.
     * A record without it yields null even when id, date and credits are present.
     */
    public static Transaction parseAdWallTransaction(JSONObject jsonObject) {
        Transaction adWallTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");
            String offerName     = jsonObject.getString("name");

            adWallTransaction = new Transaction(Transaction.Type.ADWALL.name(), status.toUpperCase(), date, transactionId, offerName, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adWallTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type FACEBOOK.
     */
    public static Transaction parseFacebookLikeTransaction(JSONObject jsonObject) {
        Transaction facebookTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");

            facebookTransaction = new Transaction(Transaction.Type.FACEBOOK.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return facebookTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type DAILY.
     */
    public static Transaction parseDailyRewardsTransaction(JSONObject jsonObject) {
        Transaction dailyTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");

            dailyTransaction = new Transaction(Transaction.Type.DAILY.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dailyTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type PAYMENT.
     */
    public static Transaction parsePaymentTransaction(JSONObject jsonObject) {
        Transaction paymentTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");

            paymentTransaction = new Transaction(Transaction.Type.PAYMENT.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return paymentTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type LOYALTY.
     */
    public static Transaction parseLoyaltyRewardsTransaction(JSONObject jsonObject) {
        Transaction loayaltyTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");

            loayaltyTransaction = new Transaction(Transaction.Type.LOYALTY.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loayaltyTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type FBINV.
     */
    public static Transaction parseFacebookShareTransaction(JSONObject jsonObject) {
        Transaction facebookTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");

            facebookTransaction = new Transaction(Transaction.Type.FBINV.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return facebookTransaction;
    }

    /**
     * Same steps as parseVideoTransaction, with type FBREF.
     */
    public static Transaction parseFacebookReferrerTransaction(JSONObject jsonObject) {
        Transaction facebookTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String status        = Transaction.Status.SUCCESSFULL.name();
            String date          = jsonObject.getString("date");
            int credits          = jsonObject.getInt("credits");

            facebookTransaction = new Transaction(Transaction.Type.FBREF.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return facebookTransaction;
    }

    /**
     * Copies eight server settings into PreferencesManager, storing each one as soon as it is
     * read. Because the setters run inside the try, a missing or mistyped key stops the sequence
     * at that point. Settings written before it stay stored, and those after it keep their old
     * values. For example, if people2 is absent, the three credits values and people1 are saved,
     * but people2, people3 and both notification flags are not.
     */
    public static void parsePreferencesFromServer(Context context, JSONObject jsonObject) {
        PreferencesManager mPreferenceManager = PreferencesManager.getInstance(context);

        try {
            int credits1 = jsonObject.getInt("credits1");
            mPreferenceManager.setMultilevelLevel1Credits(credits1);

            int credits2 = jsonObject.getInt("credits2");
            mPreferenceManager.setMultilevelLevel2Credits(credits2);

            int credits3 = jsonObject.getInt("credits3");
            mPreferenceManager.setMultilevelLevel3Credits(credits3);

            int people1 = jsonObject.getInt("people1");
            mPreferenceManager.setMultilevelLevel1People(people1);

            int people2 = jsonObject.getInt("people2");
            mPreferenceManager.setMultilevelLevel2People(people2);

            int people3 = jsonObject.getInt("people3");
            mPreferenceManager.setMultilevelLevel3People(people3);

            // The two boolean flags are read last, so a failure on any numeric key above leaves
            // both flags unchanged.
            boolean isNotificationEnabled = jsonObject.getBoolean("notifications");
            mPreferenceManager.setNotificationsEnabled(isNotificationEnabled);

            boolean isDailyNotificationEnabled = jsonObject.getBoolean("daily_notifications");
            mPreferenceManager.setDailyRewardsNotificationEnabled(isDailyNotificationEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as parseVideoTransaction, with type ADW_TREE.
     */
    public static Transaction parseAdwallTreeTransaction(JSONObject jsonObject) {
        Transaction adwallTransaction = null;

        try {
            String transactionId = jsonObject.getString("id");
            String date = jsonObject.getString("date");
            String status = Transaction.Status.SUCCESSFULL.name();
            int credits = jsonObject.getInt("credits");

            adwallTransaction = new Transaction(Transaction.Type.ADW_TREE.name(), status.toUpperCase(), date, transactionId, credits);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adwallTransaction;
    }

    /**
     * Builds the reverse of parsePreferencesFromServer from the stored values, using the same
     * eight keys so the result can be parsed back. It returns null only when a put throws
     * JSONException.
     */
    public static JSONObject preferenceToJson(Context context) {
        PreferencesManager mPrefs = PreferencesManager.getInstance(context);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("people1", mPrefs.getMultilevelLevel1People());
            jsonObject.put("people2", mPrefs.getMultilevelLevel2People());
            jsonObject.put("people3", mPrefs.getMultilevelLevel3People());

            jsonObject.put("credits1", mPrefs.getMultilevelLevel1Credits());
            jsonObject.put("credits2", mPrefs.getMultilevelLevel2Credits());
            jsonObject.put("credits3", mPrefs.getMultilevelLevel3Credits());

            jsonObject.put("notifications", mPrefs.isNotificationEnabled());
            jsonObject.put("daily_notifications", mPrefs.isDailyRewardsNotificationEnabled());

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
