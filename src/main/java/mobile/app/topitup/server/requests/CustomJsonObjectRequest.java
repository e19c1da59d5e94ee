package mobile.app.topitup.server.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.server.utils.RequestConstants;
import mobile.app.topitup.server.utils.RequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds bearer-token and language headers. On a 401 it fetches a new device token and queues a copy
 * of itself, rebuilt from the stored constructor arguments. When no copy is queued, or the copy gets
 * a 401 too, the caller's error listener gets the 401.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

	protected PreferencesManager mPreferencesManager;
	private int mMethod;
	private String mUrl;
	private JSONObject mJsonRequest;
	private Response.Listener<JSONObject> mListener;
	private Response.ErrorListener mErrorListener;
	// Set on the copy queued after re-authentication, so that its own 401 is not retried again.
	private boolean mIsRetry = false;
	// The 401 that started the re-authentication.
	private VolleyError mAuthError;

	public CustomJsonObjectRequest(
	    int method,
	    String url,
	    JSONObject jsonRequest,
	    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener
	) {
		super(method, url, jsonRequest, listener, errorListener);
		// The constructor arguments are kept only so that the same request can be rebuilt after
		// re-authentication.
		mMethod = method;
		mUrl = url;
		mJsonRequest = jsonRequest;
		mListener = listener;
		mErrorListener = errorListener;
		mPreferencesManager = PreferencesManager.getInstance(TopitupApplication.getInstance().getContext());
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		String token = mPreferencesManager.getAuthToken();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(RequestConstants.AUTHORIZATION, RequestConstants.BEARER + token);
		headers.put(RequestConstants.ACCEPT_LANGUAGE, Locale.getDefault().getLanguage() + RequestConstants.LANGUAGE_SUFFIX);
		return headers;
	}

	@Override
	public void deliverError(VolleyError error) {
		try {
			// networkResponse is null for timeouts and connection failures. The resulting
			// exception is caught below, so such errors still reach the error listener.
			if (error.networkResponse.statusCode == 401 && !mIsRetry) {
				mAuthError = error;
				RequestManager.getInstance(TopitupApplication.getInstance().getApplicationContext())
				    .createAuthenticationRequest(
				        createAuthenticationRequestSuccessListener(),
				        createAuthenticationRequestErrorListener());
				// The error listener is called later, only when no copy is queued. Otherwise the
				// caller hears back through the requeued copy.
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.deliverError(error);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result = null;
		// A 401 starts a device authentication request and returns no parsed result.
		if (response.statusCode == 401) {
			JSONObject params = RequestUtils.getUserInfoParams(TopitupApplication.getInstance().getApplicationContext());
			JsonObjectRequest authenticationRequest = new JsonObjectRequest(Request.Method.POST, "https://backend.example/auth/local/device", params, createAuthenticationRequestSuccessListener(), createAuthenticationRequestErrorListener());
			TopitupApplication.getInstance().addToRequestQueue(authenticationRequest, "TopitupApplication.Request");
		} else if (response.statusCode == 403) {
			// server demands an application update
			mPreferencesManager.setForceApplicationUpdate(true);
			result = super.parseNetworkResponse(response);
		} else {
			result = super.parseNetworkResponse(response);
		}
		return result;
	}

	/**
	 * Creates the success listener of an authentication request that obtains a new token.
	 * If the response from the server has a different token than the one in the preferences manager,
	 * it stores it and retries the request.
	 */
	protected Response.Listener<JSONObject> createAuthenticationRequestSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// getString throws when the token key is missing. The caller then gets the 401.
					String newToken = response.getString(RequestConstants.TOKEN);
					String tokenFromPM = PreferencesManager.getInstance(TopitupApplication.getInstance().getContext()).getAuthToken();
					// checks if new token is different from the one in the pm
					if (tokenFromPM == null || !tokenFromPM.equals(newToken)) {
						// in case the new token is valid
						if (newToken != null && !newToken.isEmpty()) {
							// save to pm
							PreferencesManager.getInstance(TopitupApplication.getInstance().getContext()).setAuthToken(newToken);
							// and re add the same request
							CustomJsonObjectRequest authenticatedRequest = new CustomJsonObjectRequest(mMethod, mUrl, mJsonRequest, mListener, mErrorListener);
							// A 401 of the copy goes to the error listener without another refresh.
							authenticatedRequest.mIsRetry = true;
							TopitupApplication.getInstance().addToRequestQueue(authenticatedRequest, "TopitupApplication.Request");
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// No copy is queued: the caller gets the 401.
				CustomJsonObjectRequest.super.deliverError(mAuthError);
			}
		};
	}

	/**
	 * When the token request fails, the caller gets the 401 of the original request.
	 */
	protected Response.ErrorListener createAuthenticationRequestErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				CustomJsonObjectRequest.super.deliverError(mAuthError);
			}
		};
	}
}
