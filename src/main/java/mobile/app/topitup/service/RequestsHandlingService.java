/*
 * Runs as a bound service that turns UI calls into server requests through RequestManager, pairing
 * each request with a freshly built Volley success listener and error listener. The listeners
 * parse the JSON replies, save values through PreferencesManager, the transaction database or the
 * application object, and report outcomes as events on the default EventBus. A Sinch flash call
 * verification path posts the same verification events from its own listener. onBind must run
 * before any request method, because it sets the context, preferences and request manager those
 * methods use; onDestroy cancels queued requests.
 */
package mobile.app.topitup.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.sinch.verification.CodeInterceptionException;
import com.sinch.verification.Config;
import com.sinch.verification.IncorrectCodeException;
import com.sinch.verification.InvalidInputException;
import com.sinch.verification.ServiceErrorException;
import com.sinch.verification.SinchVerification;
import com.sinch.verification.Verification;
import com.sinch.verification.VerificationListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import mobile.app.topitup.Events.AdwallAppsEvent;
import mobile.app.topitup.Events.CreditsUpdatedEvent;
import mobile.app.topitup.Events.DailyRewardsEvent;
import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.Events.RetentionEvent;
import mobile.app.topitup.Events.StoreUpdatedEvent;
import mobile.app.topitup.Events.TopUpOffersEvent;
import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.application.TopitupApplication;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.data.db.operations.TopitAppDBOperations;
import mobile.app.topitup.data.model.AdwallOffer;
import mobile.app.topitup.data.model.DailyReward;
import mobile.app.topitup.data.model.MultilevelData;
import mobile.app.topitup.data.model.Retention;
import mobile.app.topitup.data.model.RetentionDay;
import mobile.app.topitup.data.model.TopUpOffer;
import mobile.app.topitup.data.model.Transaction;
import mobile.app.topitup.server.RequestManager;
import mobile.app.topitup.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.data.Product;
import store.data.utils.StoreJSONParser;

/**
 * Clients bind, cast the returned binder to LocalBinder and call getService, then invoke the
 * public request methods directly on this instance. Results never come back as return values;
 * every outcome reaches the UI only as an EventBus event or as stored preference or database data.
 */
public class RequestsHandlingService extends Service {

    /**
     * Handed to every binding client; because LocalBinder returns the outer instance, all clients
     * in the process share one service object and its fields.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Stays null until the first onBind, so getStoreStatus and the device-info listeners, which
     * read it, depend on binding having happened first.
     */
    private Context mContext;
    private PreferencesManager mPreferencesManager;
    private RequestManager mRequestManager;

    /**
     * The process-wide default bus, so any subscriber registered anywhere in the app receives what
     * this service posts, whichever screen started the request.
     */
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Each of these fields holds the last event of its kind; the listeners reassign one just
     * before posting it, so it acts as a holder between building and posting rather than as state
     * that is read later.
     */
    private UserVerificationEvent mUserVerificationEvent = null;
    private TopUpOffersEvent mOffersEvent = null;
    private MainActivityEvent mMainActivityEvent = null;
    private DailyRewardsEvent mDailyRewardEvent = null;
    private AdwallAppsEvent mAdwallAppsEvent = null;
    private RetentionEvent mRetentionEvent = null;
    private MultilevelEvent mMultilevelEvent = null;

    // VerificationListener implementation
    private VerificationListener mVerificationListener = new VerificationListener() {
        @Override
        public void onInitiated() {
            mEventBus.post(new UserVerificationEvent("FlashCallPending"));
        }

        @Override
        public void onInitiationFailed(Exception e) {
            // The failure event is posted before the exception is classified, and the branches
            // below take no action, so every exception type ends in the same "FlashCallFailure"
            // event.
            mEventBus.post(new UserVerificationEvent("FlashCallFailure"));

            if (e instanceof InvalidInputException) {
                // Incorrect number provided
            } else if (e instanceof ServiceErrorException) {
                // Sinch service error
            } else {
                // Other system error
            }
        }

        @Override
        public void onVerified() {
            mEventBus.post(new UserVerificationEvent("FlashCallSuccess"));
        }

        @Override
        public void onVerificationFailed(Exception e) {
            // As with initiation failures, the event is posted first and none of the exception
            // branches act, so subscribers see one failure status whatever the cause.
            mEventBus.post(new UserVerificationEvent("FlashCallFailure"));

            if (e instanceof InvalidInputException) {
                // Incorrect number provided
            } else if (e instanceof CodeInterceptionException) {
                // Intercepting the verification code automatically failed
            } else if (e instanceof IncorrectCodeException) {
                // Wrong verification code given
            } else if (e instanceof ServiceErrorException) {
                // Sinch service Error
            } else {
                // Other system error
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Dependencies are created here rather than in onCreate, so each request method, which
        // dereferences mPreferencesManager or mRequestManager, throws a NullPointerException if
        // called before a client has bound.
        mContext = getApplicationContext();
        mPreferencesManager = PreferencesManager.getInstance(mContext);
        mRequestManager = RequestManager.getInstance(mContext);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels requests queued under this tag in the application's queue; Volley does not
        // deliver responses for cancelled requests, so their listeners below will not run after
        // the service is destroyed.
        TopitupApplication.getInstance().cancelPendingRequests("TopitupApplication.Request");
    }

    /**
     * Local, same-process binder; it exposes the service object itself, so callers must live in
     * the same process and call methods directly.
     */
    public class LocalBinder extends Binder {
        public RequestsHandlingService getService() {
            return RequestsHandlingService.this;
        }
    }

    /**
     * Initiates a new flash call verification
     */
    public void initFlashCallVerification() {
        String sinchAppKey = "YOUR_SINCH_APPLICATION_KEY";

        // Build the verification config
        Config config = SinchVerification.config().applicationKey(sinchAppKey)
                .context(getApplicationContext()).build();

        // Construct the Verification object
        String phoneNumberInE164 =  mPreferencesManager.getUserMsisdn().replaceFirst("00", "+");
        // The stored number's first "00" becomes "+", for example "0012345" becomes "+12345". A
        // new verification object is built on every call, with the device id passed alongside and
        // mVerificationListener receiving every result; nothing happens until initiate() below.
        Verification verification = SinchVerification.createFlashCallVerification(config,
                phoneNumberInE164, mPreferencesManager.getUserDeviceId(), mVerificationListener);

        // Initiate the verification request
        verification.initiate();
    }

    public void getFlashCall() {
        // The pending flag is saved before the request is queued; the error listener clears it
        // again, while the success listener leaves it set and only posts "FlashCallPending".
        mPreferencesManager.setFlashCallPending(true);
        mRequestManager.getFlashCall(createGetFlashCallSuccessListener(), createGetFlashCallErrorListener());
    }

    public void getSms() {
        // The success listener ignores the reply and the error listener posts nothing, so the
        // outcome of the SMS step becomes visible only after validateBySMS reports success or
        // failure.
        mRequestManager.getSms(createGetSmsSuccessListener(), createGetSmsErrorListener());
    }

    public void validateByFlashCall(String cli) {
        // The result updates the stored flash-call-failed flag: success clears it and any error,
        // whatever its status code, sets it before "FlashCallFailure" is posted.
        mRequestManager.validateByFlashCall(createValidateByFlashCallSuccessListener(), createValidateByFlashCallErrorListener(), cli);
    }

    public void validateBySMS(String code) {
        // On success the auth token is stored if the reply carries one, and "SmsSuccess" is posted
        // either way; any error sets the SMS-failed flag and posts "SmsFailure".
        mRequestManager.validateBySMS(createValidateBySmsSuccessListener(), createValidateBySmsErrorListener(), code);
    }

    public void updateDeviceInfo(String mnc, String mcc, String gcm) {
        // Success marks the push registration as sent and no longer pending; failure sets it back
        // to pending and unsent, so the pair of flags always reflects the last attempt.
        mRequestManager.updateDeviceInfo(createUpdateDeviceInfoSuccesListener(), createUpdateDeviceInfoErrorListener(), mnc, mcc, gcm);
    }

    public void getCredits() {
        // A reply with a "credits" value is saved to preferences and announced with a
        // MainActivityEvent; errors are ignored, so the stored credits keep their previous value.
        mRequestManager.getCredits(createGetCreditsSuccessListener(), createGetCreditsErrorListener());
    }

    public void postTopup(String topupId, String msisdn) {
        // Outcomes arrive as TopUpOffersEvent statuses: success, not enough credits (403) or
        // top-up error (500); other failures post nothing.
        mRequestManager.postTopup(createPostTopupSuccessListener(), createPostTopupErrorListener(), topupId, msisdn);
    }

    public void getDailyRewards() {
        mRequestManager.createGetDailyRewardsRequest(createGetDailyRewardsSuccessListener(), createGetDailyRewardsErrorListener());
    }

    public void postDailyRewards() {
        mRequestManager.createPostDailyRewardsRequest(createPostDailyRewardsSuccessListener(), createPostDailyRewardsErrorListener());
    }

    public void getTopupCountries() {
        mRequestManager.getTopupCountries(getTopupCountriesSuccessListener(), getTopupCountriesErrorListener());
    }

    public void getTopupsByCountryCode(String countryCode) {
        // A successful reply becomes a list of TopUpOffer objects posted as "OperatorSuccess"; the
        // same status with a null list means the reply could not be parsed.
        mRequestManager.getTopupsByCountryCode(getTopupsByCountryCodeSuccessListener(), getTopupsByCountryCodeErrorListener(), countryCode);
    }

    public void getTransactionHistory(String startDate) {
        // With a start date the history request is limited by the server; both overloads share the
        // same listeners, which write parsed transactions to the database instead of posting an
        // event.
        mRequestManager.getTransactionHistory(createGetTransactionHistorySuccessListener(), createGetTransactionHistoryErrorListener(), startDate);
    }

    public void getTransactionHistory() {
        mRequestManager.getTransactionHistory(createGetTransactionHistorySuccessListener(), createGetTransactionHistoryErrorListener());
    }

    public void getRetentionApps() {
        // Results are posted as a RetentionEvent carrying either the parsed list or null on
        // failure.
        mRequestManager.getRetentionApps(createGetRetentionAppsSuccessListener(), createGetRetentionAppsErrorListener());
    }

    public void getReferrerInvitation() {
        mRequestManager.getReferrerInvitation(createGetReferrerInvitationSuccessListener(), createGetReferrerInvitationErrorListener());
    }

    public void postRetentionApp(String clickId) {
        // Reports use of a retention app by its click id; both listeners ignore the outcome.
        mRequestManager.createPostRetentionRequest(createPostRetentionAppsSuccessListener(), createPostRetentionAppsErrorListener(), clickId);
    }

    public void getOfferwallApps() {
        // The parsed offers are posted as an AdwallAppsEvent; parse or network failures post
        // "OfferwallFetchFailed" with a null list.
        mRequestManager.getOfferwallApps(createGetOfferwallAppsSuccessListener(), createGetOfferwallAppsErrorListener());
    }

    public void postPreferences(JSONObject object) {
        mRequestManager.createPostPreferencesRequest(createPostPreferencesSuccessListener(), createPostPreferencesErrorListener(), object);
    }

    public void getPreferences() {
        // A successful reply is handed to JsonParser, which applies the preferences; no event is
        // posted in either case.
        mRequestManager.createGetPreferencesRequest(createGetPreferencesSuccessListener(), createGetPreferencesErrorListener());
    }

    public void postOfferwallApp(String url, MarketReport report) {
        mRequestManager.postOfferWallApp(createPostOfferwallAppSuccessListener(), createPostOfferwallAppErrorListener(), url, report);
    }

    public void createAuthenticationRequest() {
        // A reply with a token marks the user registered; a 401 starts registration, and a timeout
        // without a response shows a toast.
        mRequestManager.createAuthenticationRequest(createAuthSuccessListener(), createAuthErrorListener());
    }

    public void createMultilevelGetDataRequest() {
        mRequestManager.createMultilevelGetDataRequest(createMultilevelGetSuccessListener(), createMultilevelGetErrorListener());
    }

    public void createMultilevelPostDataRequest() {
        // The install referrer is read from preferences at the moment of the call, so it must
        // already be stored; the result listeners ignore the outcome.
        mRequestManager.createMultilevelPostDataRequest(createMultilevelPostSuccessListener(), createMultilevelPostErrorListener(), mPreferencesManager.getInstallReferrer());
    }

    public void createCpaRequest() {
        // Sends the stored CPA referrer as read at call time; both listeners ignore the reply.
        mRequestManager.createCpaRequest(createCpaRequestSuccessListener(), createCpaRequestErrorListener(), mPreferencesManager.getCpaReferrer());
    }

    public void getUserStatus() {
        // Success stores credits, rates and exchange limits and posts a CreditsUpdatedEvent with
        // the credits; an error posts the same event type with 0.
        mRequestManager.getUserStatus(createGetUserStatusSuccessListener(), createGetUserStatusErrorListener());
    }

    public void sendRedeemRequest(int credits, String walletAddress) {
        // On success the service immediately requests a credits refresh and posts
        // "successRedeemTransaction"; any error posts "failureRedeemTransaction".
        mRequestManager.sendRedeemRequest(createRedeemSuccessListener(), createRedeemErrorListener(), credits, walletAddress);
    }

    public void getStoreStatus() {
        // Passes mContext, which is null unless a client has bound, so this must be called only
        // after onBind.
        mRequestManager.createGetStoreStatusRequest(createStoreStatusSuccessListener(), createStoreStatusErrorListener(), mContext);
    }

    /**
     * Each send helper builds a new event with a fixed status string, keeps it in
     * mUserVerificationEvent and posts it; none reuse an earlier event object.
     */
    private void sendStartRegistrationFlowEvent() {
        mUserVerificationEvent = new UserVerificationEvent("StartUserRegistration");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendUserAlreadyRegisteredEvent() {
        mUserVerificationEvent = new UserVerificationEvent("UserAlreadyRegistered");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendGcmRegistrationCompleteEvent() {
        mUserVerificationEvent = new UserVerificationEvent("GcmRegistrationComplete");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendFlashCallPendingEvent() {
        mUserVerificationEvent = new UserVerificationEvent("FlashCallPending");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendFlashCallFailEvent() {
        // The flag is written before posting so that a subscriber reading preferences while
        // handling the event already sees the failure recorded.
        mPreferencesManager.setRegistrationFlashcallFailed(true);
        mUserVerificationEvent = new UserVerificationEvent("FlashCallFailure");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendFlashCallSuccessEvent() {
        // Clearing the failed flag first means a retried flash call that succeeds overwrites an
        // earlier failure before the UI is told.
        mPreferencesManager.setRegistrationFlashcallFailed(false);
        mUserVerificationEvent = new UserVerificationEvent("FlashCallSuccess");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsFailEvent() {
        mPreferencesManager.setRegistrationSmsFailed(true);
        mUserVerificationEvent = new UserVerificationEvent("SmsFailure");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendSmsSuccessEvent() {
        mPreferencesManager.setRegistrationSmsFailed(false);
        mUserVerificationEvent = new UserVerificationEvent("SmsSuccess");
        mEventBus.post(mUserVerificationEvent);
    }

    private void sendCreditsUpdatedEvent() {
        // Carries only a status string; subscribers must read the new credits from preferences,
        // unlike sendCreditsEvent which puts the value in the event.
        mMainActivityEvent = new MainActivityEvent("CreditsUpdated");
        mEventBus.post(mMainActivityEvent);
    }

    private void sendCreditsEvent(int credits) {
        // The number travels inside the event, so subscribers need not query preferences; it is
        // used by the user-status listeners, including the error case with 0.
        CreditsUpdatedEvent event = new CreditsUpdatedEvent();
        event.setCredits(credits);
        mEventBus.post(event);
    }

    private void sendStoreUpdatedEvent() {
        StoreUpdatedEvent event = new StoreUpdatedEvent();
        mEventBus.post(event);
    }

    /**
     * Neither CPA listener processes its input, so CPA results have no effect on stored state or
     * the UI.
     */
    private Response.Listener<JSONObject> createCpaRequestSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
        return listener;
    }

    private Response.ErrorListener createCpaRequestErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createAuthSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a reply containing "token" changes anything; without it no value is stored
                // and no event is posted, leaving the UI waiting. A JSONException while reading
                // also skips the event.
                if (response.has("token")) {
                    try {
                        mPreferencesManager.setAuthToken(response.getString("token"));
                        mPreferencesManager.setUserRegistered(true);
                        // Registration is saved before the event goes out, so subscribers reacting
                        // to "UserAlreadyRegistered" find the stored token and flag already set.
                        sendUserAlreadyRegisteredEvent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        return listener;
    }

    private Response.ErrorListener createAuthErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 401 is the only status handled; any other server status is dropped. Without a
                // server response only an exact TimeoutError shows the toast, because
                // getClass().equals matches the class itself and not its subclasses.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 401: {
                            // not authorized: start the registration flow
                            sendStartRegistrationFlowEvent();
                            break;
                        }
                    }
                } else if (error.getClass().equals(TimeoutError.class)) {
                    Toast.makeText(getApplicationContext(), getResources().
                            getString(R.string.no_internet_connection_warning), Toast.LENGTH_LONG).show();
                }
            }
        };
        return errorListener;
    }

    // Flash Call Request Listeners and Events

    private Response.Listener<JSONObject> createGetFlashCallSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server accepted the flash call request; the pending flag set in getFlashCall
                // stays true until validation or an error changes the state.
                sendFlashCallPendingEvent();
            }
        };
        return listener;
    }

    private Response.ErrorListener createGetFlashCallErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared first so a retry is not blocked by a stale pending flag; the switch only
                // has a default branch, so every status code, and a missing response, ends in the
                // same failure event.
                mPreferencesManager.setFlashCallPending(false);
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        default:
                            break;
                    }
                }
                sendFlashCallFailEvent();
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createValidateByFlashCallSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server accepted the caller line identity, so the failed flag is cleared
                // before "FlashCallSuccess" is posted.
                sendFlashCallSuccessEvent();
            }
        };
        return listener;
    }

    private Response.ErrorListener createValidateByFlashCallErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // All status codes fall through to the default branch, so any error, with or
                // without a server response, leads to the failure event below.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        default:
                            break;
                    }
                }
                sendFlashCallFailEvent();
            }
        };
        return errorListener;
    }

    // SMS Listeners and events

    private Response.Listener<JSONObject> createGetSmsSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
        return listener;
    }

    private Response.ErrorListener createGetSmsErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors here are inspected but produce no event or stored state, so a failed SMS
                // request stays silent until validation.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        default:
                            break;
                    }
                }
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createValidateBySmsSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Unlike the auth listener, the success event below is posted even when the token
                // is missing or unreadable, in which case registration is not recorded.
                if (response.has("token")) {
                    try {
                        mPreferencesManager.setAuthToken(response.getString("token"));
                        mPreferencesManager.setUserRegistered(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendSmsSuccessEvent();
            }
        };
        return listener;
    }

    private Response.ErrorListener createValidateBySmsErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        default:
                            break;
                    }
                }
                // Every error, whatever its status code, sets the SMS-failed flag and posts
                // "SmsFailure".
                sendSmsFailEvent();
            }
        };
        return errorListener;
    }

    // update device info
    private Response.Listener<JSONObject> createUpdateDeviceInfoSuccesListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // mark GCM as sent and notify the UI
                PreferencesManager.getInstance(mContext).setGcmRegistrationPending(false);
                PreferencesManager.getInstance(mContext).setGcmSent(true);
                sendGcmRegistrationCompleteEvent();
            }
        };
        return listener;
    }

    private Response.ErrorListener createUpdateDeviceInfoErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure keeps the registration pending and not sent, so the next start sends the
                // stored id again.
                PreferencesManager.getInstance(mContext).setGcmRegistrationPending(true);
                PreferencesManager.getInstance(mContext).setGcmSent(false);
            }
        };
        return errorListener;
    }

    // Credits Listeners and Events

    private Response.Listener<JSONObject> createGetCreditsSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without "credits" is ignored; a non-integer value throws inside getInt,
                // so neither the stored credits nor the event change.
                if (response.has("credits")) {
                    try {
                        mPreferencesManager.setUserCredits(response.getInt("credits"));
                        sendCreditsUpdatedEvent();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        return listener;
    }

    private Response.ErrorListener createGetCreditsErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        return errorListener;
    }

    // Topup Requests Listeners and Events

    private Response.Listener<JSONObject> createPostTopupSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The success event carries a null offer list because only the status matters for
                // a completed top-up.
                mOffersEvent = new TopUpOffersEvent("TopupPostSuccess", null);
                mEventBus.post(mOffersEvent);
            }
        };
        return listener;
    }

    private Response.ErrorListener createPostTopupErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only 403 and 500 produce events; other statuses, and failures with no server
                // response such as timeouts, post nothing, so subscribers get no outcome for them.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    switch (statusCode) {
                        case 403: {
                            mOffersEvent = new TopUpOffersEvent("TopupPostFailureNotEnoughCredits", null);
                            mEventBus.post(mOffersEvent);
                            break;
                        }
                        case 500: {
                            mOffersEvent = new TopUpOffersEvent("TopupPostFailureTopupError", null);
                            mEventBus.post(mOffersEvent);
                            break;
                        }
                    }
                }
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> getTopupCountriesSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        };
        return listener;
    }

    private Response.ErrorListener getTopupCountriesErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                }
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> getTopupsByCountryCodeSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any missing field in any item throws, abandoning the whole list rather than
                // skipping that item.
                ArrayList<TopUpOffer> mTopUpOffers = new ArrayList<>();
                try {
                    JSONArray response_array = response.getJSONArray("topups");
                    for (int i = 0; i < response_array.length(); i++) {
                        JSONObject item = response_array.getJSONObject(i);
                        TopUpOffer offer = new TopUpOffer();
                        offer.id = item.getString("id");
                        offer.carrier = item.getString("carrier");
                        offer.countryCode = item.getString("country_code");
                        offer.value = item.getString("value");
                        offer.currency = item.getString("currency");
                        // Credits are the only numeric field; the other values are kept as strings
                        // exactly as sent.
                        offer.credits = item.getInt("credits");
                        mTopUpOffers.add(offer);
                    }
                    mOffersEvent = new TopUpOffersEvent("OperatorSuccess", mTopUpOffers);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure still reports "OperatorSuccess", but with a null list, so
                    // subscribers must check the list for null to tell the cases apart.
                    mOffersEvent = new TopUpOffersEvent("OperatorSuccess", null);
                }
                mEventBus.post(mOffersEvent);
            }
        };
        return listener;
    }

    private Response.ErrorListener getTopupsByCountryCodeErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only errors that carry a server response post "OperatorFailure"; timeouts and
                // connection failures post nothing.
                if (error.networkResponse != null) {
                    mOffersEvent = new TopUpOffersEvent("OperatorFailure", null);
                    mEventBus.post(mOffersEvent);
                }
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createGetTransactionHistorySuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ArrayList<Transaction> transactions = new ArrayList<>();

                    // Each event's "type" picks the parser below; the comparisons ignore case, so
                    // "Topup" matches the TOPUP constant name.
                    JSONArray eventsJsonArray = response.getJSONArray("events");
                    for (int i = 0; i < eventsJsonArray.length(); i++) {
                        JSONObject event = eventsJsonArray.getJSONObject(i);
                        Transaction transaction = null;
                        if (event.getString("type").equalsIgnoreCase(Transaction.Type.ADWALL.name())) {
                            transaction = JsonParser.parseAdWallTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.TOPUP.name())) {
                            transaction = JsonParser.parseTopupTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.FACEBOOK.name())) {
                            transaction = JsonParser.parseFacebookLikeTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.FBINV.name())) {
                            transaction = JsonParser.parseFacebookShareTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.FBREF.name())) {
                            transaction = JsonParser.parseFacebookReferrerTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.DAILY.name())) {
                            transaction = JsonParser.parseDailyRewardsTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.LOYALTY.name())) {
                            transaction = JsonParser.parseLoyaltyRewardsTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase("adw-tree")) {
                            transaction = JsonParser.parseAdwallTreeTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.VIDEO.name())) {
                            transaction = JsonParser.parseVideoTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.REFERRAL.name())) {
                            transaction = JsonParser.parseReferralTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.COINUP.name())) {
                            transaction = JsonParser.parseCoinupTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.REGISTRATION.name())) {
                            transaction = JsonParser.parseRegistrationTransaction(event);
                        } else if (event.getString("type").equalsIgnoreCase(Transaction.Type.PAYMENT.name())) {
                            transaction = JsonParser.parsePaymentTransaction(event);
                        }
                        // A type matching none of the branches leaves transaction null, so unknown
                        // types are skipped instead of failing the parse.
                        if(transaction != null) transactions.add(transaction);
                    }

                    // Writing happens only after the whole loop, so a JSONException part way
                    // through, such as an event without "type", drops every transaction parsed so
                    // far; an empty list skips the database call.
                    if (transactions.size() > 0) {
                        TopitAppDBOperations.batchInsertTransactions(getApplicationContext(), transactions);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        return listener;
    }

    private Response.ErrorListener createGetTransactionHistoryErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createGetOfferwallAppsSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A single bad item throws, so the whole offer list is discarded and the failure
                // event is posted instead.
                ArrayList<AdwallOffer> mOffers = new ArrayList<>();
                try {
                    JSONArray response_array = response.getJSONArray("offers");
                    for (int i = 0; i < response_array.length(); i++) {
                        JSONObject item = response_array.getJSONObject(i);
                        AdwallOffer appOffer = new AdwallOffer();
                        appOffer.mTitle = item.getString("title");
                        appOffer.mAppRemains = item.getString("left");
                        appOffer.mDescription = item.getString("description");
                        appOffer.mLogoUrl = item.getString("logo");
                        appOffer.mAppId = item.getString("pkg_id");
                        appOffer.mCredits = item.getString("credits");
                        appOffer.mAdId = item.getString("ad_id");
                        appOffer.mWeight = item.getInt("weight");
                        // The objective URL joins a fixed base, the ad id in the path and the
                        // current time in milliseconds as the query value, so each fetch yields a
                        // different string for the same ad.
                        appOffer.mObjectiveUrl = "https://ads.example/campaigns/topitapp/offers/" + item.getString("ad_id") + "/?ad_id=" +System.currentTimeMillis();
                        mOffers.add(appOffer);
                    }

                    // Logs the raw offers array after a full parse; it is not reached when any
                    // item fails.
                    Log.i("jsonnn", " " + response_array);

                    mAdwallAppsEvent = new AdwallAppsEvent("OfferwallFetchSucceded", mOffers);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mAdwallAppsEvent = new AdwallAppsEvent("OfferwallFetchFailed", null);
                }
                mEventBus.post(mAdwallAppsEvent);
            }
        };
        return listener;
    }

    private Response.ErrorListener createGetOfferwallAppsErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error, with or without a server response, posts "OfferwallFetchFailed"
                // with a null list.
                Log.i("jsonnn", " " + error);

                mAdwallAppsEvent = new AdwallAppsEvent("OfferwallFetchFailed", null);
                mEventBus.post(mAdwallAppsEvent);
            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createPostOfferwallAppSuccessListener() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        };
        return listener;
    }

    private Response.ErrorListener createPostOfferwallAppErrorListener() {
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
        return errorListener;
    }

    private Response.Listener<JSONObject> createGetRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Collects only retention apps whose start time is known; items are parsed one by
                // one into Retention objects with their reward days.
                ArrayList<Retention> mRetentions = new ArrayList<>();
                try {
                    JSONArray retentionsJson = response.getJSONArray("retentions");
                    for (int i = 0; i < retentionsJson.length(); i++) {
                        JSONObject item = retentionsJson.getJSONObject(i);
                        ArrayList<RetentionDay> mRetentionDays = new ArrayList<>();
                        Retention mRetentionItem = new Retention();
                        mRetentionItem.mPkgId = item.getString("pkg_id");
                        mRetentionItem.mClickId = item.getString("click_id");
                        mRetentionItem.mTitle = item.getString("title");
                        mRetentionItem.mMinimobId = item.getString("minimob_id");

                        // An "available_at" of -1 skips the item entirely: its rewards are not
                        // read and it is not added. Already-set fields on the skipped object are
                        // simply discarded.
                        if(item.getLong("available_at") != -1){
                            mRetentionItem.mAvailableat = item.getLong("available_at");
                        } else continue;

                        // Each reward's day number is its position in the array starting from 0,
                        // so the first reward is day 0 regardless of its date.
                        JSONArray retentionDaysJson = item.getJSONArray("rewards");
                        for (int j = 0; j < retentionDaysJson.length(); j++) {
                            JSONObject retentionDay = retentionDaysJson.getJSONObject(j);
                            RetentionDay mRetentionDayItem = new RetentionDay();
                            // Credits arrive as an integer and are stored as text, for example 25
                            // becomes "25".
                            mRetentionDayItem.mCredits = String.valueOf(retentionDay.getInt("credits"));
                            mRetentionDayItem.mDay = j;
                            mRetentionDayItem.mConsumed = retentionDay.getBoolean("consumed");
                            mRetentionDayItem.mDate = retentionDay.getString("available_at");
                            mRetentionDays.add(mRetentionDayItem);
                            // The same list is assigned on every pass; with an empty "rewards"
                            // array the assignment never runs and mRetentionDays keeps the default
                            // that Retention gives it.
                            mRetentionItem.mRetentionDays = mRetentionDays;
                        }

                        mRetentions.add(mRetentionItem);
                    }
                    mRetentionEvent = new RetentionEvent("RetentionFetchSucceded", mRetentions);
                } catch (Exception e) {
                    mRetentionEvent = new RetentionEvent("RetentionFetchFailed", null);
                }
                mEventBus.post(mRetentionEvent);
            }
        };
    }

    private Response.ErrorListener createGetRetentionAppsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRetentionEvent = new RetentionEvent("RetentionFetchFailed", null);
                mEventBus.post(mRetentionEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createPostRetentionAppsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
    }

    private Response.ErrorListener createPostRetentionAppsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createGetReferrerInvitationSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Arguments here are the referrer first and the status second, while the
                    // multilevel listeners below pass the status first.
                    mMultilevelEvent = new MultilevelEvent(response.getString("referrer"), "InvitationFetchSucceded");
                    mEventBus.post(mMultilevelEvent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetReferrerInvitationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure carries an empty referrer string alongside the failure status.
                mMultilevelEvent = new MultilevelEvent("", "InvitationFetchFailed");
                mEventBus.post(mMultilevelEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createGetDailyRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<DailyReward> dailyRewards = new ArrayList<>();

                try {
                    JSONArray response_array = response.getJSONArray("daily_rewards");
                    // Only the first unconsumed reward gets the server's next-claim time; every
                    // other entry gets -1. For example consumed flags true, true, false, false
                    // give times -1, -1, T, -1, where T is the top-level "available_at".
                    boolean nextFound = false;
                    // Read once before the loop; a reply without it fails the whole parse and
                    // posts "DailyRewardsFetchFailed".
                    long availableAt = response.getLong("available_at");

                    for (int i = 0; i < response_array.length(); i++) {
                        JSONObject item = response_array.getJSONObject(i);
                        DailyReward mDailyReward = new DailyReward();
                        mDailyReward.mCredits = item.getString("credits");
                        mDailyReward.mConsumed = item.getBoolean("consumed");
                        if(!nextFound) {
                            if (!mDailyReward.mConsumed) {
                                mDailyReward.mAvailableAt = availableAt;
                                nextFound = true;
                            } else {
                                mDailyReward.mAvailableAt = -1;
                            }
                        }
                        else{
                            mDailyReward.mAvailableAt = -1;
                        }
                        dailyRewards.add(mDailyReward);
                    }

                    mDailyRewardEvent = new DailyRewardsEvent("DailyRewardsFetchSucceded", dailyRewards);
                    Log.i("daily_rewards", response.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    mDailyRewardEvent = new DailyRewardsEvent("DailyRewardsFetchFailed", null);
                }
                mEventBus.post(mDailyRewardEvent);
            }
        };
    }

    /**
     * Errors post no event, so the daily rewards screen receives no result when the request fails.
     */
    private Response.ErrorListener createGetDailyRewardsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createPostDailyRewardsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Saves the local time of a successful claim in milliseconds before telling
                // subscribers with "DailyRewardsPosted".
                mPreferencesManager.setDailyReward(System.currentTimeMillis());
                mDailyRewardEvent = new DailyRewardsEvent("DailyRewardsPosted", null);
                mEventBus.post(mDailyRewardEvent);
            }
        };
    }

    private Response.ErrorListener createPostDailyRewardsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    private Response.Listener<JSONObject> createMultilevelGetSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The "participants" array holds one count per level, so position 0 is level 1.
                ArrayList<MultilevelData> multilevelData = new ArrayList<>();
                try {
                    JSONArray response_array = response.getJSONArray("participants");
                    for (int i = 0; i < response_array.length(); i++) {
                        int levelPeople = response_array.getInt(i);
                        MultilevelData levelData = new MultilevelData();
                        // Ids are 1-based: index 0 becomes level 1, index 2 becomes level 3.
                        levelData.id = i + 1;
                        levelData.persons = response_array.getInt(i);
                        // Only the first three levels are saved to preferences; any further levels
                        // appear only in the event list.
                        switch(i){
                            case 0:{
                                mPreferencesManager.setMultilevelLevel1People(response_array.getInt(i));
                                break;
                            }
                            case 1:{
                                mPreferencesManager.setMultilevelLevel2People(response_array.getInt(i));
                                break;
                            }
                            case 2:{
                                mPreferencesManager.setMultilevelLevel3People(response_array.getInt(i));
                                break;
                            }
                        }
                        multilevelData.add(levelData);
                    }
                    mMultilevelEvent = new MultilevelEvent("MultilevelDataFetchSucceded", multilevelData);
                } catch (JSONException e) {
                    // A parse failure posts the failure status with an empty string; counts
                    // already saved for earlier levels stay stored.
                    mMultilevelEvent = new MultilevelEvent("MultilevelDataFetchFailed", "");
                }
                mEventBus.post(mMultilevelEvent);
            }
        };
    }

    private Response.ErrorListener createMultilevelGetErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and server errors post the same failure event as a parse failure.
                mMultilevelEvent = new MultilevelEvent("MultilevelDataFetchFailed", "");
                mEventBus.post(mMultilevelEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createPostPreferencesSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("PostPreferences", "success");
            }
        };
    }

    private Response.ErrorListener createPostPreferencesErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("PostPreferences", "failed: " + error);
            }
        };
    }

    private Response.Listener<JSONObject> createGetPreferencesSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Catches Exception, so any parse failure is only printed and no event or
                    // retry follows.
                    JsonParser.parsePreferencesFromServer(getApplicationContext(), response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetPreferencesErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("GetPreferences", "failed");
            }
        };
    }

    private Response.Listener<JSONObject> createMultilevelPostSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        };
    }

    private Response.ErrorListener createMultilevelPostErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                }
            }
        };
    }

    private Response.Listener<JSONObject> createRedeemSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Redeem Request", "success");
                // The refresh is only queued here; the status event below is posted straight away,
                // before the new credit balance has arrived.
                getCredits();

                CreditsUpdatedEvent updateEvent = new CreditsUpdatedEvent();
                updateEvent.setStatus("successRedeemTransaction");
                mEventBus.post(updateEvent);
            }
        };
    }

    private Response.ErrorListener createRedeemErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Redeem Request", "failed: ");

                // Every error posts the failure status; the status code is not examined.
                CreditsUpdatedEvent updateEvent = new CreditsUpdatedEvent();
                updateEvent.setStatus("failureRedeemTransaction");
                mEventBus.post(updateEvent);
            }
        };
    }

    private Response.Listener<JSONObject> createGetUserStatusSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Fields are stored in order, so if "credits" is present but, say, "rate" is
                    // missing, the credits and conversion rate are already saved while the limits
                    // keep old values and no event is posted.
                    int credits = response.getInt("credits");
                    mPreferencesManager.setUserCredits(credits);
                    mPreferencesManager.setUserConversionRate(response.getDouble("conversion_rate"));
                    mPreferencesManager.setUserRate(response.getDouble("rate"));
                    mPreferencesManager.setExchangeMinCredits(response.getInt("min"));
                    mPreferencesManager.setExchangeMaxCredits(response.getInt("max"));

                    sendCreditsEvent(credits);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createGetUserStatusErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Subscribers receive 0 on any error, while the stored credits in preferences
                // remain unchanged.
                sendCreditsEvent(0);
            }
        };
    }

    private Response.Listener<JSONObject> createStoreStatusSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("StoreStatusSuc", response.toString());
                // process response
                JSONObject jsonObject = null;
                try {
                    // If "payment_methods" is missing, jsonObject stays null and the product parse
                    // is skipped, but the path and the store event below are still handled.
                    jsonObject = response.getJSONObject("payment_methods");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null && jsonObject.has("googleplay")) {
                    ArrayList<Product> productArrayList = new ArrayList<>();
                    try {
                        // Each product is converted by StoreJSONParser; one bad entry throws and
                        // leaves the application's products untouched.
                        JSONArray jsonProducts = jsonObject.getJSONObject("googleplay").getJSONArray("products");

                        for (int i = 0; i < jsonProducts.length(); i++) {
                            Product product = StoreJSONParser.jsonToProduct(jsonProducts.getJSONObject(i));
                            productArrayList.add(product);
                        }

                        // An empty product list does not replace the existing products, so earlier
                        // store data survives a reply with no products.
                        if (productArrayList.size() > 0) {
                            TopitupApplication.getInstance().setProducts(productArrayList);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                // The payment path is read independently of the products, and the store updated
                // event after this block is posted on every successful reply, even when nothing
                // was parsed.
                if(response != null && response.has("path")){
                    try {
                        String path = response.getString("path");
                        TopitupApplication.getInstance().setOtherPaymentsPath(path);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //inform the UI ...
                sendStoreUpdatedEvent();
            }
        };
    }

    private Response.ErrorListener createStoreStatusErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only logged; no store event is posted, so subscribers keep any
                // previous store data without being told of the failure.
                Log.d("TransactionHistoryError", "---");
            }
        };
    }
}
