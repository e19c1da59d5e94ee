/*
 * Builds the app's HTTP requests to its backend, ad and store hosts and hands each one to the
 * shared Volley queue that TopitupApplication exposes through addToRequestQueue. Most public
 * methods follow one path: pick a fixed URL (sometimes with a caller value appended), build the
 * JSON body through RequestUtils (often from the static context stored by getInstance), disable
 * caching on many of them, set a 30-second single-attempt retry policy, and enqueue. Results reach
 * callers only through the Volley listener and error listener passed in. Several methods also
 * return the queued request so the caller can cancel it later. Call getInstance before any method
 * that reads the stored context, or RequestUtils receives null.
 */
package mobile.app.topitup.server;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;

import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.server.requests.BillingPurchaseRequest;
import mobile.app.topitup.server.requests.CustomJsonObjectRequest;
import mobile.app.topitup.server.utils.RequestUtils;

import org.json.JSONObject;

/**
 * Lazily created singleton holding no per-request state. The only shared state is the static
 * context, which is replaced on every getInstance call, and the queue owned by the application
 * object.
 */
public class RequestManager {

    /**
     * Every backend endpoint constant below is concatenated from this value when the class is
     * initialised, so changing it moves all of them at once. SERVER_HOSTNAME holds the same value.
     */
    public static final String SERVER_URL = "https://backend.sample-app.example";
    public static final String SERVER_HOSTNAME = "https://backend.sample-app.example";
    private static final String API = "/api";
    private static final String URL_PREFIX = SERVER_URL + API;
    public static final String AUTHENTICATE_ENDPOINT = SERVER_URL + "/auth/local/device";
    public static final String USAGE_STATS_ENDPOINT = SERVER_URL + "/api/usage";
    /**
     * The validate prefixes attach directly to SERVER_URL without the API segment. For example,
     * GET_FLASHCALL resolves to SERVER_URL followed by "/validate/flashcall".
     */
    private static final String VALIDATE_PREFIX = "/validate";
    private static final String VALIDATE_BY_PREFIX = "/validate/by";
    /**
     * Ends with a slash. updateDeviceInfo sends to it as is, so the device data travels only in
     * the PUT body.
     */
    private static final String PUT_DEVICE_ID = SERVER_URL + "/api/devices/";
    private static final String GET_CREDITS = SERVER_URL + "/api/credits";
    private static final String GET_FLASHCALL = SERVER_URL + VALIDATE_PREFIX + "/flashcall";
    private static final String GET_SMS = SERVER_URL + VALIDATE_PREFIX + "/sms";
    private static final String VALIDATE_BY_FLASHCALL = SERVER_URL + VALIDATE_BY_PREFIX + "/flashcall";
    private static final String VALIDATE_BY_SMS = SERVER_URL + VALIDATE_BY_PREFIX + "/sms";
    private static final String POST_TOPUP = SERVER_URL + "/api/topup";
    private static final String GET_TOPUPS = SERVER_URL + "/api/topup/countries";
    /**
     * The trailing slash lets getTopupsByCountryCode append a country code directly after it.
     */
    private static final String GET_TOPUP = SERVER_URL + "/api/topup/";
    private static final String POST_GOOGLEPLAY = SERVER_URL + "/api/purchase/googleplay";
    private static final String GET_TRANSACTION_HISTORY = SERVER_URL + "/api/history";
    private static final String POST_ADWALL = SERVER_URL + "/api/adwall";
    /**
     * Base for the offerwall URLs. The retention URLs further down repeat this host as literals
     * instead of using the constant.
     */
    public static final String OFFERWALL_URL = "https://ads.sample-ads.example";
    // This is the endpoint used to get the available apps for the offerwall
    public static final String GET_OFFERWALL_APPS = OFFERWALL_URL + "/campaigns/sampleapp/offers";
    public static final String PUSH_OFFERWALL_APPS = OFFERWALL_URL + "/campaigns/sampleapp/install";
    private static final String GET_RETENTION_APPS = SERVER_URL + "/api/retention";
    /**
     * Also ends with a slash. createPostFinalUrlOnAdClickRequest appends the click ID after it.
     */
    private static final String FINAL_URL_POST = "https://ads.sample-ads.example/campaigns/sampleapp/click/";
    private static final String USER_STATUS_ENDPOINT = SERVER_URL + "/api/status";
    private static final String REDEEM_ENDPOINT = SERVER_URL + "/api/coinup";
    private static final String GCM_REGISTRATION_ENDPOINT = SERVER_URL + "/api/register/gcm";
    private static final String FACEBOOK_CREDITS_ENDPOINT = SERVER_URL + "/api/facebook";
    private static final String PARTICIPANTS_MULTILEVEL_ENDPOINT = SERVER_URL + "/api/participants";
    /**
     * Tag that differs from the default tag used by the single-argument addRequestToQueue.
     * Requests queued under it are kept apart from the default group when requests are cancelled
     * by tag.
     */
    private final String DO_NOT_CANCEL = "DO_NOT_CANCEL_REQUEST";
    private static final String CPA_ENDPOINT = SERVER_URL + "/api/cpa";
    private static final String GET_DAILY_REWARDS_ENDPOINT = SERVER_URL + "/api/daily-rewards";
    private static final String GET_FACEBOOK = SERVER_URL + "/api/facebook";

    /**
     * Lives on a separate store host rather than SERVER_URL. createInAppBillingPurchaseRequest
     * adds an app query parameter to it.
     */
    private static final String PURCHASE_ENDPOINT = "https://store.sample-store.example" + "/api/pay/googleplay";


    private static RequestManager mInstance;
    /**
     * Static, so every instance shares it. Each getInstance call overwrites it, and the
     * RequestUtils builders read it when a request is created.
     */
    private static Context mContext;
    /**
     * Zero retries means DefaultRetryPolicy makes exactly one attempt per request. A request that
     * gets no answer within TIMEOUT (30000 ms, i.e. 30 s) goes straight to the error listener.
     */
    public static final int MAX_RETRIES = 0;
    public static final int TIMEOUT = 30000;
    /**
     * Per-instance log tag; getSimpleName yields "RequestManager" here.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Public, so code can bypass getInstance. Such an instance still reads the static context set
     * by the last getInstance call.
     */
    public RequestManager() {
        super();
    }

    /**
     * Creates the instance only on the first call but stores the context on every call. The
     * context passed most recently is therefore the one every later request body is built from.
     * Passing an application context keeps it valid for the life of the process.
     */
    public static RequestManager getInstance(Context applicationContext) {
        mContext = applicationContext;
        if (mInstance == null) {
            mInstance = new RequestManager();
        }
        return mInstance;
    }

    /**
     * Adds the request to the queue with the default tag.
     *
     * @param request
     */
    private void addRequestToQueue(Request<?> request) {
        // Logs the request's string form at verbose level before it is queued, so the log reflects
        // the order in which requests are enqueued.
        Log.v(TAG, request.toString());
        // Groups all requests into one default tag, so they can be cancelled together by that tag.
        TopitupApplication.getInstance().addToRequestQueue(request,
                "TopitupApplication.Request");
    }

    /**
     * Adds the request to the request queue for a specific tag.
     *
     * @param request
     * @param tag
     */
    private void addRequestToQueue(Request<?> request, String tag) {
        Log.v(TAG, request.toString());
        // Used only where a request must sit outside the default tag group; here that is the
        // ad-click PUT with DO_NOT_CANCEL.
        TopitupApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Creates a request and adds it to Volley's queue.
     *
     * @param url
     * @param listener
     * @param errorListener
     * @param params
     */
    private void createRequest(int method, JSONObject params,
                               Listener<JSONObject> listener, ErrorListener errorListener, String url) {
        // Shared path for the void wrapper methods. The params object is passed through unchanged,
        // including null for the bodiless GET calls.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(method,
                url,
                params,
                listener,
                errorListener);
        //Force the request to go to the server
        request.setShouldCache(false);
        // A backoff multiplier of 0.0f keeps the timeout fixed at 30 s. With MAX_RETRIES at 0
        // there is no second attempt for it to lengthen anyway.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));

        // Nothing is returned, so requests sent through this helper can be cancelled only by the
        // default tag.
        addRequestToQueue(request);
    }


    /**
     * This requests a flashcall.
     *
     * @param listener
     * @param errorListener
     */
    public void getFlashCall
    (Listener<JSONObject> listener,
     ErrorListener errorListener) {

        // The body comes from the user info built from the stored context, so getInstance must
        // have run first.
        createRequest(Request.Method.POST, RequestUtils.getUserInfoParams(mContext), listener, errorListener, GET_FLASHCALL);
    }

    /**
     * This requests a SMS.
     *
     * @param listener
     * @param errorListener
     */
    public void getSms
    (Listener<JSONObject> listener,
     ErrorListener errorListener) {

        createRequest(Request.Method.POST, RequestUtils.getUserInfoParams(mContext), listener, errorListener, GET_SMS);
    }


    /**
     * Validate the user by a flashcall.
     *
     * @param listener
     * @param errorListener
     */
    public void validateByFlashCall
    (Listener<JSONObject> listener,
     ErrorListener errorListener, String cli) {
        // The caller's cli value goes into the body next to the context-derived fields; the URL is
        // fixed.
        createRequest(Request.Method.POST, RequestUtils.getValidateByFlashCallParams(mContext, cli), listener, errorListener, VALIDATE_BY_FLASHCALL);
    }

    /**
     * Validate the user by a SMS.
     *
     * @param listener
     * @param errorListener
     */
    public void validateBySMS
    (Listener<JSONObject> listener,
     ErrorListener errorListener, String originatingNumber) {

        // The originating number is placed into the body by RequestUtils; the URL never changes.
        createRequest(Request.Method.POST, RequestUtils.getValidateBySMSParams(mContext, originatingNumber), listener, errorListener, VALIDATE_BY_SMS);
    }

    /**
     * Updates device information.
     *
     * @param listener
     * @param errorListener
     */
    public void updateDeviceInfo
    (Listener<JSONObject> listener,
     ErrorListener errorListener, String mnc, String mcc, String gcmId) {

        // Uses PUT, unlike the other device-related calls. The network codes and registration ID
        // travel together in one body.
        createRequest(Request.Method.PUT, RequestUtils.getUpdateDeviceParams(mContext, mnc, mcc, gcmId),listener, errorListener, PUT_DEVICE_ID);
    }

    /**
     * Gets the current credit amount of a user.
     *
     * @param listener
     * @param errorListener
     */
    public void getCredits
    (Listener<JSONObject> listener,
     ErrorListener errorListener) {
        // A GET with a null body. Nothing identifying the user is added here, and the URL carries
        // no parameters.
        createRequest(Request.Method.GET, null, listener, errorListener, GET_CREDITS);
    }

    /**
     * Posts a topup.
     *
     * @param listener
     * @param errorListener
     */
    public void postTopup
    (Listener<JSONObject> listener,
     ErrorListener errorListener, String offerId, String msisdn) {

        // This body builder takes no context, so it works even before getInstance stores one.
        createRequest(Request.Method.POST, RequestUtils.getPostTopupParams(offerId, msisdn), listener, errorListener, POST_TOPUP);
    }

    /**
     * Gets the available countries for topup.
     *
     * @param listener
     * @param errorListener
     */
    public void getTopupCountries
    (Listener<JSONObject> listener,
     ErrorListener errorListener) {

        createRequest(Request.Method.GET, null, listener, errorListener, GET_TOPUPS);
    }

    /**
     * Gets the available topups for a given country
     *
     * @param listener
     * @param errorListener
     */
    public void getTopupsByCountryCode
    (Listener<JSONObject> listener,
     ErrorListener errorListener, String countryCode) {

        // The country code is concatenated as given, with no encoding. For example, "ES" gives
        // GET_TOPUP + "ES", and a null code becomes the text "null" through string concatenation.
        createRequest(Request.Method.GET, null, listener, errorListener, GET_TOPUP + countryCode);
    }

    /**
     * Gets the users transaction history.
     *
     * @param listener
     * @param errorListener
     */
    public void getTransactionHistory
    (Listener<JSONObject> listener,
     ErrorListener errorListener, String lastTransaction) {

        // Both getTransactionHistory overloads hit the same URL. This one builds its body from
        // lastTransaction alone, while the other sends the context-derived user info.
        createRequest(Request.Method.GET, RequestUtils.getHistoryParams(lastTransaction), listener, errorListener, GET_TRANSACTION_HISTORY);
    }


    /**
     * Gets the users transaction history.
     *
     * @param listener
     * @param errorListener
     */
    public void getTransactionHistory
    (Listener<JSONObject> listener,
     ErrorListener errorListener) {

        // The overload without a marker sends user info from the stored context as the GET body.
        createRequest(Request.Method.GET, RequestUtils.getUserInfoParams(mContext), listener, errorListener, GET_TRANSACTION_HISTORY);
    }

    /**
     * Gets the offers available on the offerwall.
     *
     * @param listener
     * @param errorListener
     */
    public
    CustomJsonObjectRequest getOfferwallApps(Listener<JSONObject> listener,
                                             ErrorListener errorListener) {
        String url = GET_OFFERWALL_APPS;
        // Goes to the ad host rather than the backend. The user info from the stored context is
        // attached as the body even though the method is GET.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(request);
        // Returned so the caller can cancel it individually, for example when leaving the
        // offerwall screen.
        return request;
    }


    /**
     * Posts an offerwall app
     *
     * @param listener
     * @param errorListener
     */
    public
    CustomJsonObjectRequest postOfferWallApp(Listener<JSONObject> listener,
                                             ErrorListener errorListener, String url,
                                             MarketReport marketReport) {

        // Always targets PUSH_OFFERWALL_APPS. The body is built solely from marketReport, through
        // RequestUtils.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, PUSH_OFFERWALL_APPS, RequestUtils.getPostOfferWallParams(marketReport),
                listener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(request);
        return request;
    }


    /**
     * Gets the retention applications from the server.
     *
     * @param listener
     * @param errorListener
     */
    public
    CustomJsonObjectRequest getRetentionApps(Listener<JSONObject> listener,
                                             ErrorListener errorListener) {
        // Built from a literal rather than OFFERWALL_URL, so changing that constant does not move
        // this request.
        String url = "https://ads.sample-ads.example/campaigns/sampleapp/retentions";
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(request);
        return request;
    }

    public CustomJsonObjectRequest getReferrerInvitation(Listener<JSONObject> listener,
                                                         ErrorListener errorListener) {
        // Unlike most methods here, setShouldCache is never called on this request, so caching
        // stays at Volley's default.
        String url = SERVER_URL + "/api" + "/referrer";

        CustomJsonObjectRequest createGetReferrerInvitationRequest = new CustomJsonObjectRequest(Request.Method.GET, url, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        createGetReferrerInvitationRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createGetReferrerInvitationRequest);
        return createGetReferrerInvitationRequest;
    }



    /**
     * Creates and adds the request to make a request on the retention apps.
     *
     * @param listener
     * @param errorListener
     * @param clickId
     * @return
     */
    public CustomJsonObjectRequest createPostRetentionRequest(Listener<JSONObject> listener,
                                                              ErrorListener errorListener, String clickId) {
        // The click ID is appended to the path as given and the request is sent as GET with no
        // body, so the ID reaches the server only through the URL.
        String url = "https://ads.sample-ads.example/campaigns/sampleapp/retentions/" + clickId;
        CustomJsonObjectRequest createPostRetentionRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null,
                listener, errorListener);
        createPostRetentionRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createPostRetentionRequest);
        return createPostRetentionRequest;
    }

    public CustomJsonObjectRequest createPostPreferencesRequest(Listener<JSONObject> listener,
                                                                ErrorListener errorListener, JSONObject preferencesObject) {
        String url = SERVER_URL + "/api/preferences";
        // The caller's preferencesObject is sent as the body exactly as passed; RequestUtils is
        // not involved.
        CustomJsonObjectRequest createPostPreferencesRequest = new CustomJsonObjectRequest(Request.Method.POST, url, preferencesObject,
                listener, errorListener);
        createPostPreferencesRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createPostPreferencesRequest);
        return createPostPreferencesRequest;
    }

    public CustomJsonObjectRequest createGetPreferencesRequest(Listener<JSONObject> listener,
                                                               ErrorListener errorListener) {
        // Same URL as createPostPreferencesRequest; only the HTTP method decides whether
        // preferences are read or written.
        String url = SERVER_URL + "/api/preferences";
        CustomJsonObjectRequest createGetPreferencesRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null,
                listener, errorListener);
        createGetPreferencesRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createGetPreferencesRequest);
        return createGetPreferencesRequest;
    }

    /**
     * Creates the request for authentication.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public JsonObjectRequest createAuthenticationRequest(Listener<JSONObject> listener,
                                                         ErrorListener errorListener) {
        // Uses Volley's plain JsonObjectRequest instead of CustomJsonObjectRequest. It posts to
        // AUTHENTICATE_ENDPOINT, which sits outside the API path.
        JsonObjectRequest createAuthenticationRequest = new JsonObjectRequest(Request.Method.POST, AUTHENTICATE_ENDPOINT, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        createAuthenticationRequest.setShouldCache(false);
        createAuthenticationRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createAuthenticationRequest);
        return createAuthenticationRequest;
    }

    /**
     * Creates the request to get Facebook credits from the server.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createFacebookCreditsRequest(Listener<JSONObject> listener,
                                                                ErrorListener errorListener) {
        // GET_FACEBOOK and FACEBOOK_CREDITS_ENDPOINT hold the same URL. This request POSTs the
        // user info to it.
        String url = GET_FACEBOOK;
        CustomJsonObjectRequest createFacebookCreditsRequest = new CustomJsonObjectRequest(Request.Method.POST, url, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        createFacebookCreditsRequest.setShouldCache(false);
        createFacebookCreditsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createFacebookCreditsRequest);
        return createFacebookCreditsRequest;
    }

    /**
     * Creates the request to get Facebook share credits from the server.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createFacebookShareCreditsRequest(Listener<JSONObject> listener,
                                                                     ErrorListener errorListener) {
        // The confirm=true query is part of the literal URL, so every call sends the same
        // confirmation flag.
        String url = SERVER_URL + "/api/facebook/invitation?confirm=true";
        CustomJsonObjectRequest createFacebookShareCreditsRequest = new CustomJsonObjectRequest(Request.Method.GET, url, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        createFacebookShareCreditsRequest.setShouldCache(false);
        createFacebookShareCreditsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createFacebookShareCreditsRequest);
        return createFacebookShareCreditsRequest;
    }


    /**
     * Creates the GET request to get daily rewards.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createGetDailyRewardsRequest(Listener<JSONObject> listener,
                                                                ErrorListener errorListener) {
        // Shares its URL with createPostDailyRewardsRequest. Here GET reads the rewards, and the
        // body is null.
        String url = GET_DAILY_REWARDS_ENDPOINT;
        CustomJsonObjectRequest createGetDailyRewardsRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null,
                listener, errorListener);
        createGetDailyRewardsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createGetDailyRewardsRequest);
        return createGetDailyRewardsRequest;
    }

    /**
     * Creates the POST request to get credits through daily rewards.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createPostDailyRewardsRequest(Listener<JSONObject> listener,
                                                                 ErrorListener errorListener) {
        String url = GET_DAILY_REWARDS_ENDPOINT;
        // A POST with a null body. The server tells this claim apart from the read only by the
        // HTTP method.
        CustomJsonObjectRequest createPostDailyRewardsRequest = new CustomJsonObjectRequest(Request.Method.POST, url, null,
                listener, errorListener);
        createPostDailyRewardsRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createPostDailyRewardsRequest);
        return createPostDailyRewardsRequest;
    }

    /**
     * Sends the Facebook referrer (user) to the server.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createFacebookReferrerRequest(Listener<JSONObject> listener,
                                                                 ErrorListener errorListener, String facebookReferrer) {
        String url = SERVER_URL + "/api" + "/facebook/invitation";
        // The body combines the stored context's user info with the referrer string passed in.
        CustomJsonObjectRequest createFacebookReferrerRequest = new CustomJsonObjectRequest(Request.Method.POST, url, RequestUtils.getInvitationReferrerParams(mContext, facebookReferrer),
                listener, errorListener);
        createFacebookReferrerRequest.setShouldCache(false);
        createFacebookReferrerRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createFacebookReferrerRequest);
        return createFacebookReferrerRequest;
    }


    /**
     * Gets the information of the user referred by oneself.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createMultilevelGetDataRequest(Listener<JSONObject> listener,
                                                                  ErrorListener errorListener) {
        // The same referrals path serves both reads and sign-ups. This GET carries the user info
        // as its body.
        String url = SERVER_URL + "/api/referrals";
        CustomJsonObjectRequest createMultilevelGetDataRequest = new CustomJsonObjectRequest(Request.Method.GET, url, RequestUtils.getUserInfoParams(mContext),
                listener, errorListener);
        createMultilevelGetDataRequest.setShouldCache(false);
        createMultilevelGetDataRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createMultilevelGetDataRequest);
        return createMultilevelGetDataRequest;
    }

    /**
     * Creates the request to sign up for multilevel marketing.
     *
     * @param listener
     * @param errorListener
     * @return
     */
    public CustomJsonObjectRequest createMultilevelPostDataRequest(Listener<JSONObject> listener,
                                                                   ErrorListener errorListener, String facebookReferrer) {
        String url = SERVER_URL + "/api/referrals";
        // Uses the same body builder as createFacebookReferrerRequest but sends it to the
        // referrals endpoint.
        CustomJsonObjectRequest createMultilevelPostDataRequest = new CustomJsonObjectRequest(Request.Method.POST, url, RequestUtils.getInvitationReferrerParams(mContext, facebookReferrer),
                listener, errorListener);
        createMultilevelPostDataRequest.setShouldCache(false);
        createMultilevelPostDataRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createMultilevelPostDataRequest);
        return createMultilevelPostDataRequest;
    }

    /**
     * Requests a redeem of credits to a wallet address.
     *
     * @param listener
     * @param errorListener
     * @param amount
     * @param bitcoinAddress
     */
    public void sendRedeemRequest(Listener<JSONObject> listener,
                                  ErrorListener errorListener, int amount, String bitcoinAddress) {
        // The amount and the address go into the body through a builder that takes no context. The
        // amount is sent as the int passed in.
        createRequest(Request.Method.POST, RequestUtils.sendRedeemParams(amount, bitcoinAddress), listener, errorListener, REDEEM_ENDPOINT);
    }

    public void getUserStatus(Listener<JSONObject> listener,
                              ErrorListener errorListener) {
        // A GET with a null body, sent through createRequest, so caching is off.
        createRequest(Request.Method.GET, null, listener, errorListener, USER_STATUS_ENDPOINT);

    }

    /**
     * Sends a CPA request to the server.
     *
     * @param listener
     * @param errorListener
     * @param url
     */
    public void createCpaRequest(Listener<JSONObject> listener,
                                 ErrorListener errorListener, String url) {
        // Reuses the url parameter, which becomes the value of the sid query parameter and is
        // appended without encoding. For example, "abc" gives CPA_ENDPOINT + "?sid=abc".
        url = CPA_ENDPOINT + "?sid=" + url;
        CustomJsonObjectRequest createCpaRequest = new CustomJsonObjectRequest(Request.Method.GET,
                url,
                null,
                listener,
                errorListener);
        createCpaRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createCpaRequest);

    }


    /**
     * Tells the server that an ad was clicked.
     *
     * @param listener
     * @param errorListener
     * @param targetUrl
     * @param clickId
     */
    public void createPostFinalUrlOnAdClickRequest(Listener<JSONObject> listener,
                                                   ErrorListener errorListener, String targetUrl, String clickId) {

        String url = FINAL_URL_POST + clickId;
        // A PUT to the click path, with the target URL wrapped into the body by RequestUtils.
        CustomJsonObjectRequest createPostFinalUrlOnAdClickRequest = new CustomJsonObjectRequest(Request.Method.PUT,
                url,
                RequestUtils.getFinalUrlPostParams(targetUrl),
                listener,
                errorListener);

        createPostFinalUrlOnAdClickRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));

        // Queued under DO_NOT_CANCEL instead of the default tag, so cancelling the default group
        // does not drop this report.
        addRequestToQueue(createPostFinalUrlOnAdClickRequest, DO_NOT_CANCEL);
    }

    /**
     * Creates the request from the in-app billing purchase.
     *
     * @param listener
     * @param errorListener
     * @param purchaseData
     * @param signature
     * @return
     */
    public BillingPurchaseRequest createInAppBillingPurchaseRequest(
            Listener<JSONObject> listener, ErrorListener errorListener,
            String purchaseData, String signature, Context context) {

        // The app query parameter comes from the context argument, not the stored one. For
        // example, a package name of com.example.app gives PURCHASE_ENDPOINT +
        // "?app=com.example.app". The purchase data and signature go to BillingPurchaseRequest as
        // the raw strings passed in.
        BillingPurchaseRequest createInAppBillingPurchaseRequest =
                new BillingPurchaseRequest(PURCHASE_ENDPOINT + "?app=" + context.getPackageName(),
                        purchaseData, signature,
                        listener, errorListener);

        // Only the retry policy is set here; caching stays at the default of the
        // BillingPurchaseRequest class.
        createInAppBillingPurchaseRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(createInAppBillingPurchaseRequest);
        return createInAppBillingPurchaseRequest;
    }

    public void createGetStoreStatusRequest(Listener<JSONObject> listener, ErrorListener errorListener, Context context) {
        // RequestUtils builds the full URL from the store host and the passed context. The request
        // itself is a plain JsonObjectRequest with no body, and nothing is returned to the caller.
        String storeStatusUrl = RequestUtils.getStoreStatusUrl("https://store.sample-store.example", context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, storeStatusUrl, null, listener, errorListener);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT,
                MAX_RETRIES, 0.0f));
        addRequestToQueue(request);
    }


}
