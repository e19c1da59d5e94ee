/*
 * Starts the app from its launch intent and follows the routing it chooses. A new user goes
 * through the welcome slides to registration, a user past the slides goes straight to
 * registration, and a registered user goes to the main screen. Other tests check the credits
 * header against the server, a push handled by OfferWallIntentService, and the device info the app
 * sends, including a retry after a failed send. start() turns any explicit intent into a running
 * activity, and the Callable helpers supply the conditions passed to waitUntil.
 */
package mobile.app.topitup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.RegistrationActivity;
import mobile.app.topitup.UI.activity.ScreenSlidePagerActivity;
import mobile.app.topitup.service.OfferWallIntentService;
import mobile.app.topitup.utils.OfferWallRegistrar;
import mobile.app.topitup.utils.TopitupUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and its routing, the credits header, GCM and device info. */
public class StartupTest extends AppTestBase {

    @Test
    public void newUserGoesFromLauncherThroughWelcomeSlidesToRegistration() throws Exception {
        Activity main = start(launchIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), next.getComponent().getClassName());
        // The launcher activity starts the slides and finishes itself rather than staying as a
        // screen.
        assertTrue(main.isFinishing());

        Activity slides = start(next);
        Button button = (Button) slides.findViewById(R.id.screen_slide_next_btn);
        // Two clicks reach the last slide, whose button then reads the start label. The third
        // click marks the slides as passed and opens registration.
        button.performClick();
        button.performClick();
        assertEquals(slides.getString(R.string.screen_slide_start), button.getText().toString());
        assertFalse(mPrefs.isSplashScreenPassed());
        button.performClick();
        assertTrue(mPrefs.isSplashScreenPassed());
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(slides).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unregisteredUserPastTheSlidesGoesStraightToRegistration() throws Exception {
        TopitupUtils.checkAppStart(mApp);
        mPrefs.setSplashScreenPassed(true);
        Activity main = start(launchIntent());
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredUserSeesServerCreditsAndAPushRefreshesThem() throws Exception {
        String deviceId = registerUser("00447700900101");
        Activity main = start(launchIntent());
        assertTrue(main instanceof MainActivity);
        // 500 is the balance the newly registered user has on the server.
        waitUntil(header(main, "500"));

        // A daily reward claimed elsewhere changes the credits on the server, which pushes.
        backend("POST", "/api/daily-rewards", mPrefs.getAuthToken(), "{}");
        List<Map<String, String>> pushes = sServer.getPushes(deviceId);
        Intent push = new Intent();
        // The server keeps pushes per device. The newest one's data is copied into intent extras
        // and handed to the service, as a delivered push would be.
        for (Map.Entry<String, String> extra : pushes.get(pushes.size() - 1).entrySet()) {
            push.putExtra(extra.getKey(), extra.getValue());
        }
        Robolectric.buildIntentService(OfferWallIntentService.class, push).create().handleIntent();
        // 510 is ten more than the 500 shown before, because the daily reward was added on the
        // server.
        assertEquals(510, sServer.getCredits(deviceId));
        waitUntil(header(main, "510"));
    }

    @Test
    public void gcmRegistrationSendsMccAndMncUnderTheirOwnNames() throws Exception {
        final String deviceId = registerUser("00447700900102");
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code "23415" should be sent split: its first three digits as mcc ("234")
        // and the rest as mnc ("15").
        shadowOf(telephony).setNetworkOperator("23415");
        start(launchIntent());
        waitUntil(deviceInfoSent(deviceId));
        Map<String, String> info = sServer.getDeviceInfo();
        assertEquals("234", info.get("mcc"));
        assertEquals("15", info.get("mnc"));
        assertEquals(new OfferWallRegistrar(mApp).getRegistrationId(), info.get("gcm"));
    }

    @Test
    public void deviceInfoThatDoesNotReachTheServerIsSentOnTheNextStart() throws Exception {
        final String deviceId = registerUser("00447700900103");
        String server = System.getProperty("topitup.server");
        // Points the app at a loopback port expected to refuse connections, so the sends of this
        // start fail. The old address is restored in finally so later starts reach the test
        // server.
        System.setProperty("topitup.server", "http://127.0.0.1:1");
        try {
            start(launchIntent());
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPrefs.isGcmRegistrationPending();
                }
            });
            // Gives the failed send time to finish before the address is restored, so it cannot
            // reach the server by accident.
            settle(500);
        } finally {
            System.setProperty("topitup.server", server);
        }
        // The failed send leaves the sent flag off, so the next start sends the device info again.
        assertFalse(mPrefs.isGcmSent());
        start(launchIntent());
        waitUntil(deviceInfoSent(deviceId));
    }

    Intent launchIntent() {
        return mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
    }

    /** Builds and shows the activity an intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Callable<Boolean> deviceInfoSent(final String deviceId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Map<String, String> info = sServer.getDeviceInfo();
                // The device id check keeps device info left by an earlier registration from
                // satisfying the wait.
                return info != null && deviceId.equals(info.get("device_id")) && mPrefs.isGcmSent();
            }
        };
    }

    private static Callable<Boolean> header(final Activity main, final String credits) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return credits.equals(((TextView) main.findViewById(R.id.activity_main_credits_txt)).getText().toString());
            }
        };
    }
}
