/*
 * Exercises registration: the contacts permission request, the flash call step that falls back to
 * an SMS code, the success and failure screens, the install referrer broadcast and the calls the
 * app makes to the test server afterwards. Each screen is detected by its fragment tag through
 * shown. Server traffic is checked by taking the request list's size before an action and
 * searching only the requests logged after it, through requested or the polling form sent. open
 * grants both contacts permissions first, so the flow begins at the flash call fragment. The
 * permission test builds the activity without them.
 */
package mobile.app.topitup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration, the referrers it reports and the preferences fetched once it succeeds. */
public class RegistrationTest extends AppTestBase {

    /**
     * Tag of the SMS code step, shared by the fallback and retry paths.
     */
    private static final String SMS = "RegistrationSMSFragment";

    @Test
    public void missingContactsPermissionsAreAskedForAndRefusalClosesTheScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // No permissions are granted here, so building the activity must request them.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both contacts permissions are requested together, write then read.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                Arrays.asList(request.requestedPermissions));
        assertFalse(shown(activity, "RegistrationFlashCallFragmentFirst").call());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyPhoneNumberIsRefused() throws Exception {
        Activity activity = open();
        // A lone space counts as empty, and no number is stored.
        submitNumber(activity, " ");
        EditText phone = (EditText) activity.findViewById(R.id.registration_phone_edit);
        assertEquals(activity.getString(R.string.registration_phone_empty), phone.getError().toString());
        assertEquals("", mPrefs.getUserMsisdn());
    }

    @Test
    public void aDeviceTheServerKnowsIsSignedInAndOpensMain() throws Exception {
        // The server knows this device's ANDROID_ID under 00447700900201, while the user types it
        // with + and spaces.
        sServer.register(Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID),
                "00447700900201");
        Activity activity = open();
        submitNumber(activity, "+44 7700 900201");
        waitUntil(shown(activity, "RegistrationSuccessFragment"));
        assertTrue(mPrefs.isUserRegistered());
        // Success alone does not open main; it opens only after the delay.
        assertMainOpensAfterTheDelay(activity);
    }

    @Test
    public void aNewNumberFallsBackFromFlashCallToSmsAndFetchesPreferences() throws Exception {
        // Local values that the server's preferences must replace.
        mPrefs.setMultilevelLevel1People(9);
        mPrefs.setNotificationsEnabled(false);
        Activity activity = open();
        // from is the request count before the number was sent, so only later requests are
        // searched.
        int from = toSmsStep(activity, "00447700900202");

        typeCode(activity, sServer.getLastSmsCode());
        waitUntil(shown(activity, "RegistrationSuccessFragment"));
        assertTrue(mPrefs.isUserRegistered());
        // A new user starts with 500 credits on the server.
        assertEquals(500, sServer.getCredits("00447700900202"));

        // The server's preferences replace the ones stored on the phone.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mPrefs.isNotificationEnabled();
            }
        });
        assertTrue(requested(from, "GET /backend.sample-app.example/api/preferences"));
        // The stored 9 was replaced by the server's 0.
        assertEquals(0, mPrefs.getMultilevelLevel1People());
        assertMainOpensAfterTheDelay(activity);
    }

    @Test
    public void aWrongCodeShowsTheFailureAndRetryAsksForANewCode() throws Exception {
        Activity activity = open();
        toSmsStep(activity, "00447700900203");
        // A code the server did not send, so validation fails.
        typeCode(activity, "99999");
        waitUntil(shown(activity, "RegistrationFailedFragment"));
        assertFalse(mPrefs.isUserRegistered());

        // Counted before the retry, so the check below needs a new SMS request, not the first one.
        int from = sServer.getRequests().size();
        activity.findViewById(R.id.registration_failed_retry_btn).performClick();
        waitUntil(shown(activity, SMS));
        waitUntil(sent(from, "POST /backend.sample-app.example/validate/sms"));
    }

    @Test
    public void anInvitationReferrerMakesTheInviterCountTheNewUser() throws Exception {
        final String inviter = sServer.register("dev" + System.nanoTime(), "00447700900204");
        // The inviter's referral code, which the app receives in Play's referrer as topitapp_ plus
        // the code.
        String code = new JSONObject(backend("GET", "/api/referrer", inviter, null)).getString("referrer");
        // A broadcast with no referrer must be handled without storing anything.
        sendReferrer(null);
        sendReferrer("topitapp_" + code);
        // The topitapp_ prefix marks an invitation, so nothing is stored as a campaign referrer.
        assertEquals("", mPrefs.getCpaReferrer());

        Activity activity = open();
        toSmsStep(activity, "00447700900205");
        typeCode(activity, sServer.getLastSmsCode());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Passes once the inviter's first participants count has reached 1 after the new
                // user registers.
                return new JSONObject(backend("GET", "/api/referrals", inviter, null))
                        .getJSONArray("participants").getInt(0) == 1;
            }
        });
    }

    @Test
    public void aCampaignReferrerIsReportedAsCpaAfterRegistration() throws Exception {
        sendReferrer("campaign42");
        // A referrer without the topitapp_ prefix is kept as the campaign referrer and not as an
        // install referrer.
        assertEquals("campaign42", mPrefs.getCpaReferrer());
        assertEquals("", mPrefs.getInstallReferrer());

        Activity activity = open();
        int from = toSmsStep(activity, "00447700900206");
        typeCode(activity, sServer.getLastSmsCode());
        waitUntil(sent(from, "GET /backend.sample-app.example/api/cpa"));
        // A campaign install is reported to the cpa endpoint only; no referral is posted.
        assertFalse(requested(from, "POST /backend.sample-app.example/api/referrals"));
    }

    /** Play's install referrer broadcast, delivered through the manifest's receiver. */
    private void sendReferrer(String referrer) {
        mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling the main looper runs the receiver before the caller reads the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open() throws Exception {
        // Granted before building, so the activity skips the permission request and shows the
        // first flash call step.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(mApp, RegistrationActivity.class)).setup().get();
        assertTrue(shown(activity, "RegistrationFlashCallFragmentFirst").call());
        return activity;
    }

    private static void submitNumber(Activity activity, String number) {
        ((EditText) activity.findViewById(R.id.registration_phone_edit)).setText(number);
        ((CheckBox) activity.findViewById(R.id.registration_sim_checkbox)).setChecked(true);
        // The SIM checkbox is ticked before continuing.
        activity.findViewById(R.id.registration_continue_btn).performClick();
    }

    /** Enters a number the server does not know: the flash call fails and an SMS code is sent. */
    private int toSmsStep(Activity activity, String msisdn) throws Exception {
        // Counted before submitting, so the wait below and the caller's checks search only
        // requests made from this step on.
        int from = sServer.getRequests().size();
        submitNumber(activity, msisdn);
        waitUntil(shown(activity, SMS));
        waitUntil(sent(from, "POST /backend.sample-app.example/validate/sms"));
        return from;
    }

    private static void typeCode(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.registration_sms_code_edit)).setText(code);
        activity.findViewById(R.id.registration_sms_send_btn).performClick();
    }

    private static void assertMainOpensAfterTheDelay(Activity activity) {
        // Nothing has started yet; main opens only after the delay.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Three seconds of main looper time release the delayed start of main.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static Callable<Boolean> shown(final Activity activity, final String tag) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The activity must be a FragmentActivity for this cast to work.
                return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        };
    }

    private static boolean requested(int from, String request) {
        List<String> requests = sServer.getRequests();
        // Looks only at requests logged at or after index from, so earlier traffic cannot satisfy
        // the check.
        return requests.subList(from, requests.size()).contains(request);
    }

    /**
     * Wraps requested as a condition for waitUntil, since the request is made in the background.
     */
    private static Callable<Boolean> sent(final int from, final String request) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requested(from, request);
            }
        };
    }
}
