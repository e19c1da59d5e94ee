/*
 * Runs phone-number registration. It first ensures the required permissions, then swaps fragments
 * through flash-call, SMS, success and failure steps as the fragments call the listener methods,
 * passing each verification step to mService. On completion it stores registration flags, sends
 * referrer-dependent requests, shows the success fragment and starts a two-second countdown whose
 * end opens MainActivity. The countdown is cancelled in onPause and restarted in onResume. An SMS
 * request made before mService exists is remembered and sent in onServiceInitiated.
 */
package mobile.app.topitup.UI.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import io.branch.referral.Branch;

import java.util.Map;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.fragment.RegistrationFailedFragment;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentFirst;
import mobile.app.topitup.UI.fragment.RegistrationFlashCallFragmentSecond;
import mobile.app.topitup.UI.fragment.RegistrationSMSFragment;
import mobile.app.topitup.UI.fragment.RegistrationSuccessFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;
import mobile.app.topitup.utils.OfferWallRegistrar;
import mobile.app.topitup.utils.TopitAppPermissionUtils;
import mobile.app.topitup.utils.TopitupUtils;
import mobile.app.topitup.utils.WasabeeMixPanel;
import mobile.app.topitup.utils.exception.DialerPermissionExceptionGroup;

import org.json.JSONObject;

public class RegistrationActivity extends TopitappBaseActivity implements
        RegistrationProgressListener, RequestsProgressListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Passed to requestPermissions. onRequestPermissionsResult does not check it, so every result
     * is handled the same way.
     */
    private final static int PERMISSION_REQUEST_CODE = 6;

    /**
     * In seconds: the timer runs for 2000 ms with 1000 ms ticks.
     */
    private static final int TIMEOUT_DURATION = 2;

    private TopitupUtils.AppStart appStart;

    /**
     * Set true by onTick and false by onFinish. onPause and onResume read it to cancel and restart
     * the countdown.
     */
    private boolean mTimerRunning = false;
    /**
     * Set in onRegistrationComplete, so the countdown opens MainActivity only after registration
     * has completed.
     */
    private boolean mGoToMain = false;
    /**
     * Marks an SMS request that arrived while mService was null.
     */
    private boolean mGetSmsPending = false;

    private PreferencesManager mPreferencesManager;

    private CountDownTimer mCountDownTimer = new CountDownTimer(TIMEOUT_DURATION * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTimerRunning = true;
        }

        @Override
        public void onFinish() {
            mTimerRunning = false;

            if (mGoToMain) {
                finishAndLaunchMain();
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        // Makes getIntent return the latest intent delivered to this existing instance.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        this.getSupportActionBar().setTitle(R.string.registration_title);
        mPreferencesManager = PreferencesManager.getInstance(this);
        appStart = TopitupUtils.checkAppStart(this);

        Branch branch = Branch.getInstance(getApplicationContext());

        // The Branch referring parameters are only logged here.
        JSONObject installParams = branch.getLatestReferringParams();
        Log.i("Branch", "" + installParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.topitup_status_bar_red));
        }

        try {
            // Throws DialerPermissionExceptionGroup listing the missing permissions. On success
            // the device id is stored and the first step shown; otherwise those two steps wait for
            // onRequestPermissionsResult.
            TopitAppPermissionUtils.checkRequiredPermissionsRegistrationActivity(this);

            mPreferencesManager.setUserDeviceId(TopitupUtils.getDeviceId(this));

            showFragment("RegistrationFlashCallFragmentFirst");
        } catch (DialerPermissionExceptionGroup e) {

            String[] missingPermission = e.getMissingPermissions();
            ActivityCompat.requestPermissions(this, missingPermission, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A cancelled countdown starts again in onResume.
        if (mTimerRunning) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting runs the full two seconds again, not the time that was left.
        if (mTimerRunning) {
            mCountDownTimer.start();
        }
    }

    /**
     * The tag both picks the fragment class and names it in the fragment manager. With an unknown
     * tag no fragment is built and nothing is committed.
     */
    private void showFragment(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment fragment = null;
        switch (tag) {
            case "RegistrationFlashCallFragmentFirst":
                fragment = new RegistrationFlashCallFragmentFirst();
                break;
            case "RegistrationFlashCallFragmentSecond":
                fragment = new RegistrationFlashCallFragmentSecond();
                break;
            case "RegistrationSMSFragment":
                fragment = new RegistrationSMSFragment();
                break;
            case "RegistrationSuccessFragment":
                fragment = new RegistrationSuccessFragment();
                break;
            case "RegistrationFailedFragment":
                fragment = new RegistrationFailedFragment();
                break;
        }

        // get last instance of the fragment to remove it
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        if(fragment != null) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.replace(R.id.fragment_container, fragment, tag);
            // Allows the commit after state was saved, for callbacks that arrive while paused.
            // Such a change may not survive a restore.
            ft.commitAllowingStateLoss();
        }
    }

    private void finishAndLaunchMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputManager;
        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void checkGcmRegisteredAndRegisterIfNeeded() {
        // Registers in the background when there is no registration id or the app was updated.
        // Otherwise it sends the existing id when a registration is still pending.
        OfferWallRegistrar registrar = new OfferWallRegistrar(this);
        registrar.setOnRegisteredListener(this);
        // register GCM if there is no registration id yet or the app was updated
        if (registrar.getRegistrationId() == null || appStart.equals(TopitupUtils.AppStart.NEW_VERSION)) {
            registrar.registerInBackground("YOUR_GCM_SENDER_ID");

        } else if (registrar.getRegistrationId() != null && mPreferencesManager.isGcmRegistrationPending() || registrar.getRegistrationId() != null && appStart.equals(TopitupUtils.AppStart.NEW_VERSION)) {
            // if GCM registered but GCM registration was pending, send
            sendGcmRegistrationEventToService(registrar.getRegistrationId());
        }
    }

    private void sendGcmRegistrationEventToService(String registrationId) {
        // These stay null when network info is unavailable, and nulls are passed on to the
        // service.
        String mcc = null;
        String mnc = null;

        Map<String, String> userNetworkInfo = TopitupUtils.getUserNetworkInfo(this);

        if (userNetworkInfo != null) {
            mcc = userNetworkInfo.get("MCC");
            mnc = userNetworkInfo.get("MNC");
        }

        mService.updateDeviceInfo(mnc, mcc, registrationId);
    }

    private void parsePreferencesFromServer() {
        try {
            mService.getPreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegistrationInit() {
        showFragment("RegistrationFlashCallFragmentFirst");
    }

    @Override
    public void onRegistrationCredentialsEntered() {
        mService.createAuthenticationRequest();
    }

    @Override
    public void onRegistrationComplete() {
        mCountDownTimer.start();
        // The registration flag and share time are stored before the success screen so later
        // screens see the user as registered.
        mPreferencesManager.setUserRegistered(true);
        mPreferencesManager.setNextFbShareTimeAvailable(System.currentTimeMillis());

        WasabeeMixPanel.TrackDataPoint(this, WasabeeMixPanel.TrackTypes.TrackFunnel,"User registered", mPreferencesManager.getUserMsisdn());

        mPreferencesManager.setForceUserRegistration(false);

        // The multilevel post is sent only with a non-empty install referrer, and the CPA request
        // only with a non-empty CPA referrer.
        if(!mPreferencesManager.getInstallReferrer().isEmpty()) {
            mService.createMultilevelPostDataRequest();
        }

        if (!mPreferencesManager.getCpaReferrer().isEmpty()) {
            mService.createCpaRequest();
        }

        showFragment("RegistrationSuccessFragment");

        // With this flag set, the countdown's onFinish opens MainActivity about two seconds later,
        // unless onRegistrationFinished does so first.
        mGoToMain = true;
        mCountDownTimer.start();

        hideSoftKeyboard();

        Bundle parameters = new Bundle();
        parameters.putString("Device msisdn", mPreferencesManager.getUserMsisdn());
        parameters.putString("Device id", mPreferencesManager.getUserDeviceId());

        parsePreferencesFromServer();

        WasabeeMixPanel.TrackDataPoint(this, WasabeeMixPanel.TrackTypes.TrackFunnel,"User Registered", mPreferencesManager.getUserDeviceId());
    }

    @Override
    public void onRegistrationFinished() {
        finishAndLaunchMain();
    }

    @Override
    public void onFlashCallFailed() {
        // The flash-call failure is recorded before falling back to the SMS step.
        mPreferencesManager.setRegistrationFlashcallFailed(true);
        showFragment("RegistrationSMSFragment");
    }

    @Override
    public void onPhoneNumberEdit() {
        showFragment("RegistrationFlashCallFragmentFirst");
    }

    @Override
    public void onMessageFail() {
        showFragment("RegistrationFailedFragment");
    }

    @Override
    public void onMessageRetry() {
        showFragment("RegistrationSMSFragment");
    }

    @Override
    public void onFlashCallRequestSent() {
        mService.initFlashCallVerification();
    }

    @Override
    public void onValidationFlashCallRequest(String cli) {
        mService.validateByFlashCall(cli);
    }

    @Override
    public void onAuthenticationRequestSent() {
        mService.createAuthenticationRequest();
    }

    @Override
    public void onValidationSMSRequest(String pinCode) {
        mService.validateBySMS(pinCode);
    }

    @Override
    public void onRegistrationFlowStartRequest() {
        // With a SIM, the flash-call step is shown and a call requested unless the user is
        // registered and a call is already pending. For example, a registered user with no pending
        // call still gets a new call. Without a SIM, SMS is used.
        if (mPreferencesManager.isSimCardEnabled()) {
            showFragment("RegistrationFlashCallFragmentSecond");
            if (!mPreferencesManager.isUserRegistered() || !mPreferencesManager.isFlashCallPending()) {
                onFlashCallRequestSent();
            }
        } else {
            showFragment("RegistrationSMSFragment");
        }
    }

    @Override
    public void onUserAlreadyRegistered() {
        // An existing registration takes the same path as a fresh one, including the success
        // screen and the countdown.
        onRegistrationComplete();
    }

    @Override
    public void onRegistrationSMSRequest() {
        // The pending flag is consumed by onServiceInitiated once the service exists.
        if (mService == null) {
            mGetSmsPending = true;
        } else {
            mService.getSms();
        }
    }

    @Override
    protected void onServiceInitiated() {
        if(mGetSmsPending) {
            mService.getSms();
            mGetSmsPending = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. If granted, it repeats the setup steps from onCreate;
        // a denial or empty result, as when the request is cancelled, closes the activity.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            mPreferencesManager.setUserDeviceId(TopitupUtils.getDeviceId(this));

            showFragment("RegistrationFlashCallFragmentFirst");

        } else {

            finish();
        }
    }
}
