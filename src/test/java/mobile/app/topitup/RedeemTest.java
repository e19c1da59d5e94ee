/*
 * Walks through the redeem screen against the test server and checks the seek bar's range, the
 * credits to mBTC to euro conversion, the result dialogs and the balance left on the server.
 * fetchStatus has the service load the user status, which sets the exchange limits and rates in
 * the preferences. It must run before open for the range and rates to be present, and
 * missingRatesShowConversionError leaves it out on purpose. Result dialogs live in the redeem
 * fragment's child fragment manager and are found by tag; their text is read from the latest
 * AlertDialog.
 */
package mobile.app.topitup;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import mobile.app.topitup.UI.activity.RedeemCreditsActivity;
import mobile.app.topitup.service.RequestsHandlingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Redeeming credits to a bitcoin wallet, with the limits and rates from the server's status. */
public class RedeemTest extends AppTestBase {
    private String mDevice;
    private RedeemCreditsActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Registers a fresh number for each test, so balances on the server start over.
        mDevice = registerUser("00" + System.nanoTime());
    }

    /** The main screen fetches the user status before the user opens the redeem screen. */
    private void fetchStatus() throws Exception {
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class).create().get();
        service.onBind(new Intent());
        service.getUserStatus();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // 5000 is the exchange maximum the server reports; once it is stored, the status
                // has been applied.
                return mPrefs.getExchangeMaxCredits() == 5000;
            }
        });
    }

    private void open() throws Exception {
        mActivity = Robolectric.buildActivity(RedeemCreditsActivity.class).setup().get();
        // Gives the screen time to fill its labels and any dialog before the test reads them.
        settle(300);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private Fragment redeemFragment() {
        // The redeem fragment hosts the result dialogs, so tags are looked up in its child
        // fragment manager and not the activity's.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void waitForDialog(final String tag) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return redeemFragment().getChildFragmentManager().findFragmentByTag(tag) != null;
            }
        });
    }

    private String dialogTexts() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads every text in the dialog's window, so callers check a fragment of the message with
        // contains.
        return texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void redeemLowersServerCreditsAndShowsSuccess() throws Exception {
        fetchStatus();
        open();
        // The bar runs from the 100 credit minimum to the user's 500 credits, and the labels start
        // at the minimum.
        assertEquals("100", text(R.id.seek_start_textview));
        assertEquals("500", text(R.id.seek_end_textview));
        assertEquals("100 credits", text(R.id.activity_redeem_credits_txt));
        assertEquals("1.000 mBTC", text(R.id.activity_redeem_btc_txt));
        // 100 credits are 1.000 mBTC, worth about 40 euro cents.
        assertEquals("about 40 euro cents", text(R.id.activity_redeem_dollar_txt));

        ((SeekBar) mActivity.findViewById(R.id.activity_redeem_seekbar)).setProgress(300);
        // Progress counts from the minimum: 100 + 300 = 400 credits, that is 4.000 mBTC and 4 × 40
        // cents = 1.60 EUR.
        assertEquals("400 credits", text(R.id.activity_redeem_credits_txt));
        assertEquals("4.000 mBTC", text(R.id.activity_redeem_btc_txt));
        assertEquals("about 1.60 EUR", text(R.id.activity_redeem_dollar_txt));

        ((TextView) mActivity.findViewById(R.id.activity_reddem_wallet_edit_text)).setText("1BoatWallet");
        mActivity.findViewById(R.id.activity_reddem_wallet_redeembtn).performClick();
        waitForDialog("RedeemSuccessDialogFrament");
        // 500 − 400 = 100 left on the server.
        assertEquals(100, sServer.getCredits(mDevice));
        assertTrue(dialogTexts().contains("Done!"));
    }

    /**
     * The untouched bar redeems the minimum, Send on the keyboard while the answer is awaited adds
     * nothing, and an answer that comes while the screen is stopped shows when it returns.
     */
    @Test
    public void untouchedBarRedeemsTheMinimumOnceAndTheAnswerShowsOnReturn() throws Exception {
        fetchStatus();
        ActivityController<RedeemCreditsActivity> controller = Robolectric.buildActivity(RedeemCreditsActivity.class).setup();
        mActivity = controller.get();
        settle(300);
        TextView wallet = (TextView) mActivity.findViewById(R.id.activity_reddem_wallet_edit_text);
        wallet.setText("1BoatWallet");
        mActivity.findViewById(R.id.activity_reddem_wallet_redeembtn).performClick();
        // A second submit from the keyboard while the first answer is awaited; the server must
        // still lose only one minimum.
        wallet.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The screen is stopped with its state saved before the answer arrives, so the dialog
        // cannot be shown yet.
        controller.pause().saveInstanceState(new Bundle()).stop();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.getCredits(mDevice) == 400;
            }
        });
        // The extra settle gives any second request time to land; a second minimum would bring the
        // server to 300.
        settle(300);
        assertEquals(400, sServer.getCredits(mDevice));
        // Returning to the screen is what makes the awaited success dialog appear.
        controller.start().resume();
        waitForDialog("RedeemSuccessDialogFrament");
    }

    @Test
    public void rangeStopsAtTheMaximumAndServerRefusalShowsFailure() throws Exception {
        fetchStatus();
        // More credits than the server's 5000 maximum, so the end label is capped at 5000 rather
        // than 6000.
        mPrefs.setUserCredits(6000);
        open();
        assertEquals("5000", text(R.id.seek_end_textview));
        ((SeekBar) mActivity.findViewById(R.id.activity_redeem_seekbar)).setProgress(4900);
        ((TextView) mActivity.findViewById(R.id.activity_reddem_wallet_edit_text)).setText("1BoatWallet");
        // 100 + 4900 = 5000 credits, more than the 500 the server holds, so it refuses.
        mActivity.findViewById(R.id.activity_reddem_wallet_redeembtn).performClick();
        waitForDialog("RedeemFailureDialogFragment");
        // The refused redeem leaves the server balance at 500.
        assertEquals(500, sServer.getCredits(mDevice));
        assertTrue(dialogTexts().contains("Redeem failed"));
    }

    @Test
    public void tooFewCreditsShowIntroThatLeavesTheScreen() throws Exception {
        fetchStatus();
        mPrefs.setUserCredits(60);
        open();
        waitForDialog("RedeemIntroDialogFragment");
        // With fewer credits than the minimum, the start label shows the user's 60.
        assertEquals("60", text(R.id.seek_start_textview));
        assertTrue(dialogTexts().contains("You need at least 100 credits"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        // The intro's positive button leaves the screen.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void missingRatesShowConversionError() throws Exception {
        // No fetchStatus here, so no rates are stored and the screen reports a conversion error at
        // once.
        open();
        waitForDialog("RedeemFailureDialogFragment");
        assertTrue(dialogTexts().contains("The bitcoin exchange rate could not be loaded."));
    }
}
