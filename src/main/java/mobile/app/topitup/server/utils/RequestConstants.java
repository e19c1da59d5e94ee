/*
 * Holds the shared string keys and header parts used by the request classes. Most values are JSON
 * field names that RequestUtils puts into request bodies. A few are HTTP header names or fragments
 * that requests join into header values.
 */
package mobile.app.topitup.server.utils;

public class RequestConstants {
	/**
	 * Used both in the user-info body and in the top-up body, where a leading plus is rewritten
	 * first.
	 */
	public static final java.lang.String MSISDN = "msisdn";
	public static final java.lang.String CODE = "code";
	public static final java.lang.String CLI = "cli";
	public static final java.lang.String LEVEL1_PEOPLE = "people1";
	public static final java.lang.String LEVEL2_PEOPLE = "people2";
	public static final java.lang.String LEVEL3_PEOPLE = "people3";
	public static final java.lang.String LEVEL1_CREDITS = "credits1";
	public static final java.lang.String LEVEL2_CREDITS = "credits2";
	public static final java.lang.String LEVEL3_CREDITS = "credits3";
	public static final java.lang.String CREDITS = "credits";
	public static final java.lang.String LAST_SEEN = "lastseen";
	public static final java.lang.String BLOCKED_MSISDN = "blocked_msisdns";
	public static final java.lang.String GCM = "gcm";
	public static final java.lang.String FACEBOOK_REFERRER = "fbinvitation";
	/**
	 * The authentication reply is read under this key to get a new token.
	 */
	public static final java.lang.String TOKEN = "token";
	/**
	 * BillingPurchaseRequest sends this as an HTTP header name, not as a body field.
	 */
	public static final java.lang.String SIGNATURE = "signature";
	public static final java.lang.String PREFERENCES = "preferences";
	public static final java.lang.String DAILY_NOTIFICATIONS = "daily_notifications";
	public static final String NOTIFICATIONS_PREF = "notifications";
	public static final String AD_ID = "ad_id";
	public static final String DEVICE_ID = "device_id";
	public static final String AUTHORIZATION = "Authorization";
	/**
	 * The trailing space lets the token be appended directly, so a token "abc" gives the header
	 * value "Bearer abc".
	 */
	public static final String BEARER = "Bearer ";
	public static final String ACCEPT_LANGUAGE = "Accept-Language";
	/**
	 * This is appended after the device language code to form the Accept-Language value.
	 */
	public static final String LANGUAGE_SUFFIX = ", en;q=0.7";
	public static final String REFERRER = "referrer";
	public static final String REFERRER_KEYWORD = "topitapp_";
	public static final String TRANSACTION_STATUS = "status";
	public static final String TRANSACTION_ID = "id";
	public static final String TRANSACTION_SUCCESS = "success";
	public static final String MCC = "mcc";
	public static final String MNC = "mnc";
	public static final String TOPUP_ID = "topup_id";
	public static final String TRANSACTION_DATE = "date";
	public static final String TRANSACTION_TYPE = "type";
	public static final String TRANSACTION_EVENTS = "events";
	/**
	 * This has the same value as ADWALL_OFFER_NAME, so both constants name one JSON field.
	 */
	public static final java.lang.String NAME = "name";
	public static final java.lang.String URL = "url";
	public static final java.lang.String TOPUP_CARRIER = "carrier";
	public static final java.lang.String TOPUP_COUNTRY_CODE = "country_code";
	public static final java.lang.String TOPUP_CURRENCY = "currency";
	public static final java.lang.String TOPUP_VALUE = "value";
	public static final String ADWALL_COUNTRY = "country";
	public static final String ADWALL_LABEL = "label";
	public static final String ADWALL_OFFER_NAME = "name";
	public static final String ADWALL_UID = "uid";
	public static final String ADWALL_FIXED = "fixed";
	public static final String ADWALL_RATIO = "ratio";
	public static final String ADWALL_TREE = "adw-tree";
	public static final String ADWALL_CAMPAIGN = "campaign";
	public static final String ADWALL_GAID = "gaId";
	public static final String ADWALL_REGISTRATION_ID = "registrationId";
	public static final String ADWALL_CLICK_ID = "clickID";
	public static final String ADWALL_MARKET_URL = "marketURL";
	public static final String ADWALL_LOAD_TIME = "loadtime";
	/**
	 * The history body sends its start date under this key.
	 */
	public static final String HISTORY_START_DATE = "since";
	
}
