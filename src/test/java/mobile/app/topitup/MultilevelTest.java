/*
 * Builds a referral network on the stub server and checks the multilevel screen. The registered
 * user invites two users directly, and one of those invites a third. That gives 3 people in all, 2
 * on level 1 and 1 on level 2. join() registers a user whose device id is derived from the msisdn,
 * then posts the inviter's code with the "app_" prefix, the same prefix the shared invite link
 * ends with.
 */
package mobile.app.topitup;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MultilevelActivity;

import static org.junit.Assert.assertEquals;

/** The network (multilevel) screen and its invite link. */
public class MultilevelTest extends AppTestBase {
    private MultilevelActivity mActivity;

    private static String code(String token) throws Exception {
        // Reads the user's referrer code from the backend using that user's token.
        return new JSONObject(backend("GET", "/api/referrer", token, null)).getString("referrer");
    }

    /** A new user who installed through the inviter's link; returns the new user's token. */
    private static String join(String inviterCode) throws Exception {
        String msisdn = "00" + System.nanoTime();
        String token = sServer.register("dev" + msisdn, msisdn);
        backend("POST", "/api/referrals", token, "{\"referrer\":\"app_" + inviterCode + "\"}");
        return token;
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
        // This user joins through the friend's code, so it sits on level 2 of the registered
        // user's network.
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
        // Level 2 has one person, so its empty notice is hidden; level 3 has none, so its notice
        // is shown.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.multilevel_no_persons_level2).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.multilevel_no_persons_level3).getVisibility());

        addShareTargets();
        mActivity.findViewById(R.id.topup_proceeded_relative).performClick();
        // The expected link is the referral base URL, then "app_", then this user's code.
        assertEquals("https://backend.example/referral/app_" + code, sharedText(mActivity));
    }
}
