/*
 * Sends a signed purchase as a POST whose body is the given JSON string, and turns the reply into
 * a JSONObject for the listener. Each time Volley builds the headers, getHeaders reads the stored
 * auth token and adds it as a bearer header. It also adds an Accept-Language header and the
 * signature passed to the constructor.
 */
package mobile.app.topitup.server.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.server.utils.RequestConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingPurchaseRequest extends JsonRequest<JSONObject> {
	private String mPurchaseSignature;
	private String mJsonParams;

	public BillingPurchaseRequest(String url, String jsonRequest, String signature, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, jsonRequest, listener, errorListener);
		this.mPurchaseSignature = signature;
		this.mJsonParams = jsonRequest;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		HashMap<String, String> headers = new HashMap<String, String>();
		// The token is read from preferences at header-building time, not at construction, so a
		// token stored later is still used.
		String token = PreferencesManager.getInstance(TopitupApplication.getInstance().getContext()).getAuthToken();
		headers.put(RequestConstants.AUTHORIZATION, RequestConstants.BEARER + token);
		// For a default language of "fr" this yields "fr, en;q=0.7", so the server prefers the
		// device language and falls back to English.
		headers.put(RequestConstants.ACCEPT_LANGUAGE, Locale.getDefault().getLanguage() + RequestConstants.LANGUAGE_SUFFIX);
		headers.put(RequestConstants.SIGNATURE, mPurchaseSignature);
		return headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> resultResponse = null;
		try {
			// The charset comes from the Content-Type header, with Volley's default used when the
			// header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			resultResponse = Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// Both failure kinds become a ParseError, so the error listener is called instead of
			// the success listener.
			resultResponse = Response.error(new ParseError(e));
		} catch (JSONException je) {
			resultResponse = Response.error(new ParseError(je));
		}
		return resultResponse;
	}
}
