package mobile.app.topitup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MultilevelActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the network (multilevel) screen and its invite link. */
public class MultilevelTest extends AppTestBase {
    private MultilevelActivity mActivity;

    /** What another handset does on the server: a backend call with its own token. */
    private static String call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(sServer.getBaseUrl() + "/backend.example" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        Scanner scanner = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static String code(String token) throws Exception {
        return new JSONObject(call("GET", "/api/referrer", token, null)).getString("referrer");
    }

    /** A new user who installed through the inviter's link; returns the new user's token. */
    private static String join(String inviterCode) throws Exception {
        String msisdn = "00" + System.nanoTime();
        String token = sServer.register("dev" + msisdn, msisdn);
        call("POST", "/api/referrals", token, "{\"referrer\":\"app_" + inviterCode + "\"}");
        return token;
    }

    private void addSharer(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(mApp.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void levelsFromReferralsAndInviteLink() throws Exception {
        registerUser("00" + System.nanoTime());
        String code = code(mPrefs.getAuthToken());
        String friend = join(code);
        join(code);
        join(code(friend));

        mActivity = Robolectric.buildActivity(MultilevelActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.multilevel_network_people_counter).equals("3");
            }
        });
        assertEquals("2 people, 0 credits", text(R.id.multilevel_level_1_person_credits));
        assertEquals("1 people, 0 credits", text(R.id.multilevel_level_2_person_credits));
        assertEquals(2, ((GridView) mActivity.findViewById(R.id.multilevel_level1_gridview)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.multilevel_no_persons_level2).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.multilevel_no_persons_level3).getVisibility());

        addSharer("com.facebook.katana");
        addSharer("com.example.chat");
        mActivity.findViewById(R.id.topup_proceeded_relative).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat", share.getPackage());
        assertEquals("https://backend.example/referral/app_" + code, share.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertNotNull(others);
        assertEquals(0, others.length);
    }
}
