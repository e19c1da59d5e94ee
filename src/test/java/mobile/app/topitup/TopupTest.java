/*
 * Runs one top-up session end to end. The main screen's top-up button starts TopupFinalActivity,
 * which loads offers, prefills the user's number and sends the chosen offer to the server. Each
 * send() waits for the status line its answer brings, and credits are checked on the server
 * afterwards. The main screen is paused while the top-up screen runs and resumed at the end to
 * check its header.
 */
package mobile.app.topitup;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.MainActivity;
import mobile.app.topitup.UI.activity.TopupFinalActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The top-up screen, opened from the main screen's top-up button. */
public class TopupTest extends AppTestBase {

    private TopupFinalActivity mTopup;
    private ListView mOffers;

    private String shown(int id) {
        return ((TextView) mTopup.findViewById(id)).getText().toString();
    }

    private void waitForText(final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(id).equals(text);
            }
        });
    }

    /** Chooses an offer and sends it; returns the status line the answer brings. */
    private void send(int offer, String status) throws Exception {
        // Selects the offer by position, which doubles as its id.
        mOffers.performItemClick(null, offer, offer);
        mTopup.findViewById(R.id.topup_final_send_btn).performClick();
        waitForText(R.id.topup_final_status_text, status);
    }

    private int topupRequests() {
        int count = 0;
        for (String request : sServer.getRequests()) {
            count += request.equals("POST /backend.sample-app.example/api/topup") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void topUpFromTheMainScreen() throws Exception {
        String deviceId = registerUser("00306940001");
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gr");
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.topup_proceeded_relative).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TopupFinalActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is paused, as Android pauses it when another activity comes to the
        // front, so the resume below can be checked.
        main.pause();
        mTopup = Robolectric.buildActivity(TopupFinalActivity.class, next).setup().get();
        mOffers = (ListView) mTopup.findViewById(R.id.topup_final_offers_list);
        waitForText(R.id.topup_final_status_text, mApp.getString(R.string.topup_final_offers_loaded));
        assertEquals(3, mOffers.getAdapter().getCount());
        assertEquals("Cosmote: 5.00 EUR for 400 credits", mOffers.getAdapter().getItem(0));
        // The registered "00306940001" is shown with its leading "00" replaced by "+":
        // "+306940001".
        assertEquals("+306940001", shown(R.id.topup_final_number_edit));

        mTopup.findViewById(R.id.topup_final_send_btn).performClick();
        // Sending before an offer is chosen only shows the prompt.
        assertEquals(mApp.getString(R.string.topup_final_choose_offer), shown(R.id.topup_final_status_text));
        send(2, mApp.getString(R.string.topup_final_error));
        // The failed send leaves the starting 500 untouched.
        assertEquals(500, sServer.getCredits(deviceId));

        send(0, mApp.getString(R.string.topup_final_success));
        waitForText(R.id.topup_final_credits_text, "Your credits: 100");
        // Offer 0 costs 400 credits, so 500 - 400 = 100.
        assertEquals(100, sServer.getCredits(deviceId));

        send(1, mApp.getString(R.string.topup_final_not_enough_credits));
        // Offer 1 is refused for lack of credits, so the balance stays at 100.
        assertEquals(100, sServer.getCredits(deviceId));

        int sent = topupRequests();
        EditText number = (EditText) mTopup.findViewById(R.id.topup_final_number_edit);
        // A blank number counts as empty. The field shows an error and, as the request counts
        // before and after show, nothing is sent.
        number.setText(" ");
        mTopup.findViewById(R.id.topup_final_send_btn).performClick();
        assertEquals(mApp.getString(R.string.topup_final_number_empty), String.valueOf(number.getError()));
        settle(200);
        assertEquals(sent, topupRequests());

        // Back on the main screen the header shows the credits left.
        main.resume();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) main.get().findViewById(R.id.activity_main_credits_txt)).getText().toString().equals("100");
            }
        });
    }
}
