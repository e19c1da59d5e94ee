package mobile.app.topitup;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.service.RequestsHandlingService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for every test: one stub server for the run, the app pointed at it, and the
 * service binder registered as Android's service manager would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer sServer;
    protected Application mApp;
    protected PreferencesManager mPrefs;

    @BeforeClass
    public static void startServer() throws Exception {
        if (sServer == null) {
            sServer = StubServer.start();
        }
        System.setProperty("topitup.server", sServer.getBaseUrl());
    }

    @Before
    public void setUpHost() {
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferencesManager.getInstance(mApp);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID,
                "dev" + System.nanoTime());
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, RequestsHandlingService.class), binder);
    }

    @After
    public void resetEventBus() throws Exception {
        // Activities left open by a test must not hear the next test's events.
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Registers a new user on the server and stores what a finished registration stores. */
    protected String registerUser(String msisdn) {
        String deviceId = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        String token = sServer.register(deviceId, msisdn);
        mPrefs.setUserDeviceId(deviceId);
        mPrefs.setUserMsisdn(msisdn);
        mPrefs.setAuthToken(token);
        mPrefs.setUserRegistered(true);
        mPrefs.setSplashScreenPassed(true);
        return deviceId;
    }

    /** A backend call made outside the app, as another handset would make it with its token. */
    protected static String backend(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getBaseUrl()
                + "/backend.sample-app.example" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /** Two apps that share plain text; the app's R.array.packages leaves the first out. */
    protected void addShareTargets() {
        for (String packageName : new String[]{"com.facebook.katana", "com.example.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = packageName;
            info.activityInfo.name = packageName + ".Share";
            shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
    }

    /** Waits for the share chooser, checks it offers only the app not left out, returns its text. */
    protected static String sharedText(final Activity activity) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", share.getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the main looper until the condition holds, as the app would while answers arrive. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached in time");
    }

    /** Lets pending answers arrive for a short while when nothing specific is awaited. */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Every shown text on a screen, in order, one per line. */
    protected static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), builder);
            }
        }
    }
}
