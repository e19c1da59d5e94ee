/*
 * Builds the JSON bodies and one status URL that server requests send. Several builders start from
 * getUserInfoParams, which holds the device id and an optional phone number, then add one or more
 * fields. Each builder catches JSONException and still returns its object with the keys added so
 * far. With org.json, putting a null value removes the key rather than storing null, so a null
 * argument leaves that field out.
 */
package mobile.app.topitup.server.utils;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.utils.TopitupUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUtils {
	
	/***** Common requests  *****/
	
	/***
	 * Returns the stored user device id, or the device's own id if none is stored.
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context){
		
		// A stored id that is null or empty falls back to the id from TopitupUtils.
		String userDeviceId = PreferencesManager.getInstance(context).getUserDeviceId();
		if(userDeviceId == null || userDeviceId.isEmpty()){
			userDeviceId = TopitupUtils.getDeviceId(context);
		}
		return userDeviceId;
	}
	
	public static JSONObject getUserInfoParams(Context context){
		JSONObject params = new JSONObject();
		
		// This goes through getDeviceId, so device_id is always present when a fallback id exists.
		String deviceId = getDeviceId(context);
		String msisdn = PreferencesManager.getInstance(context).getUserMsisdn();
		
		try {
			params.put(RequestConstants.DEVICE_ID, deviceId);
			// A null or empty number is left out, so the body then carries only device_id.
			if(msisdn != null && !msisdn.isEmpty()){
				params.put(RequestConstants.MSISDN, msisdn);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return params;
	}

	/***** Specific requests  *****/
	
	public static JSONObject getFinalUrlPostParams(String finalUrl){
		JSONObject params = new JSONObject();
		try {
			params.put(RequestConstants.URL, finalUrl);
		} catch (JSONException e) {
			Crashlytics.log(Log.ERROR,"Wasabee",e.getMessage());	
			e.printStackTrace();
		} 
		return params;
	}
	
	public static JSONObject getValidateByFlashCallParams(Context context, String cli){
		// The result is the user-info fields plus "cli", for example {"device_id":…, "msisdn":…,
		// "cli":…}.
		JSONObject params = RequestUtils.getUserInfoParams(context);
		
		try {
			params.put(RequestConstants.CLI, cli);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject getValidateBySMSParams(Context context, String code){
		JSONObject params = RequestUtils.getUserInfoParams(context);
		
		try {
			params.put(RequestConstants.CODE, code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject getUpdateDeviceParams(Context context, String mnc, String mcc, String gcm){
		JSONObject params = RequestUtils.getUserInfoParams(context);
		
		try {
			// Each of mnc, mcc and gcm is added only when non-null; an empty string is still sent.
			if(mnc != null){
				params.put(RequestConstants.MNC, mnc);
			}
			if(mcc != null){
				params.put(RequestConstants.MCC, mcc);
			}
			if(gcm != null){
				params.put(RequestConstants.GCM, gcm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject getAdWallPostParams(Context context, int credits, String name){
		JSONObject params = new JSONObject();
		// This repeats the getDeviceId fallback inline, and unlike getUserInfoParams it never adds
		// the phone number.
		String deviceId = PreferencesManager.getInstance(context).getUserDeviceId();
		if(deviceId == null || deviceId.isEmpty()){
			deviceId = TopitupUtils.getDeviceId(context);
		}

		try {
			params.put(RequestConstants.DEVICE_ID, deviceId);
			params.put(RequestConstants.CREDITS, credits);
			params.put(RequestConstants.NAME, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject getPostTopupParams(String topupId, String msisdn){
		JSONObject params = new JSONObject();
		
		try {
			if(msisdn != null && !msisdn.isEmpty()){
				// Every "+" is replaced with "00", so "+4412345" is sent as "004412345".
				params.put(RequestConstants.MSISDN, msisdn.replaceAll("\\+", "00"));
			}
			// A null topupId leaves the key out, because org.json removes a key that is put with
			// null.
			params.put(RequestConstants.TOPUP_ID, topupId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject getHistoryParams(String startDate){
		JSONObject params = new JSONObject();
		
		try {
			params.put(RequestConstants.HISTORY_START_DATE, startDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject  getPostOfferWallParams(MarketReport marketReport){
		JSONObject params = new JSONObject();
		
		try {
			params.put(RequestConstants.ADWALL_CLICK_ID, marketReport.getClickId());
			params.put(RequestConstants.ADWALL_MARKET_URL, marketReport.getMarketURL());
			// The load time is sent as a string, not as a JSON number.
			params.put(RequestConstants.ADWALL_LOAD_TIME, String.valueOf(marketReport.getTotalTime()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}
	
	public static JSONObject getInvitationReferrerParams(Context context, String fbReferrer){
		JSONObject params = RequestUtils.getUserInfoParams(context);
		
		try {
			params.put(RequestConstants.REFERRER, fbReferrer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	public static JSONObject getPostPreferencesParams(String preferences){
		JSONObject params = new JSONObject();

		try {
			params.put(RequestConstants.PREFERENCES, preferences);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	public static JSONObject sendRedeemParams(int credits, String walletAddress){
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put(RequestConstants.CREDITS, credits);
			// This key is a literal here and has no matching entry in RequestConstants.
			jsonObject.put("address", walletAddress);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public static String getStoreStatusUrl(String apiUrl, Context context){
		// The token is read at call time and is not stored.
		String token = PreferencesManager.getInstance(context).getAuthToken();
		StringBuilder storeStatusUrl = new StringBuilder(apiUrl);
		// For an apiUrl of X this produces X/api/status?app=<package>&token=<token>, with the
		// package name and token appended as they are.
		storeStatusUrl.append("/api/status").append("?");
		storeStatusUrl.append("app=").append(context.getPackageName()).append("&");
		storeStatusUrl.append("token=").append(token);
		return storeStatusUrl.toString();
	}

}
