/*
 * Offers arrive from RequestsHandlingService as TopUpOffersEvent. mOffers and the adapter's row
 * strings are rebuilt together, so a checked list position indexes mOffers. Credits are read from
 * PreferencesManager and redrawn on a CreditsUpdated action. Requests need mService, so the first
 * fetches wait for onServiceInitiated, and a tap on send while unbound does nothing.
 */
package mobile.app.topitup.UI.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.Events.TopUpOffersEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.TopUpOffer;

/**
 * Top-up screen: the offers for the user's country, one of which is sent as a top-up to the
 * number entered (the user's own number at first). Each answer of the service is shown in the
 * status line; a sent top-up refreshes the credits.
 */
public class TopupFinalActivity extends TopitappBaseActivity implements View.OnClickListener {

    private EventBus mEventBus = EventBus.getDefault();
    private PreferencesManager mPreferencesManager;

    private TextView mCreditsText;
    private TextView mStatusText;
    private EditText mNumberEditText;
    private ListView mOffersListView;

    /**
     * Kept index-aligned with the rows of mOffersAdapter; onClick relies on this when it maps the
     * checked position to an offer id.
     */
    private ArrayList<TopUpOffer> mOffers = new ArrayList<>();
    private ArrayAdapter<String> mOffersAdapter;

    @SuppressWarnings("unused")
    public void onEvent(TopUpOffersEvent event) {
        switch (event.getStatus()) {
            case "OperatorSuccess":
                // A null list is replaced by an empty one, so the loop and the size check in
                // onClick need no null test.
                mOffers = event.getmOffers() == null ? new ArrayList<TopUpOffer>() : event.getmOffers();
                mOffersAdapter.clear();
                for (TopUpOffer offer : mOffers) {
                    mOffersAdapter.add(getString(R.string.topup_final_offer_row, offer.carrier,
                            offer.value, offer.currency, offer.credits));
                }
                // Without this, the old checked position would stay selected and point at a
                // different offer in the new list.
                mOffersListView.clearChoices();
                mOffersAdapter.notifyDataSetChanged();
                mStatusText.setText(mOffers.isEmpty() ? R.string.topup_final_no_offers
                        : R.string.topup_final_offers_loaded);
                break;
            case "OperatorFailure":
                mStatusText.setText(R.string.topup_final_offers_failed);
                break;
            case "TopupPostSuccess":
                mStatusText.setText(R.string.topup_final_success);
                // The main screen fetches the history with the new top-up when it comes back.
                mPreferencesManager.setShouldUpdateTransactionHistory(true);
                // showCredits is not called here; the balance on screen changes only when a
                // CreditsUpdated action arrives.
                mService.getCredits();
                break;
            case "TopupPostFailureNotEnoughCredits":
                mStatusText.setText(R.string.topup_final_not_enough_credits);
                break;
            case "TopupPostFailureTopupError":
                mStatusText.setText(R.string.topup_final_error);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(MainActivityEvent event) {
        // Only CreditsUpdated matters here; other main-screen actions are ignored.
        if ("CreditsUpdated".equals(event.getAction())) {
            showCredits();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_final);
        mPreferencesManager = PreferencesManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.topitup_status_bar_red));
        }

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.topup_final_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCreditsText = (TextView) findViewById(R.id.topup_final_credits_text);
        mStatusText = (TextView) findViewById(R.id.topup_final_status_text);
        mNumberEditText = (EditText) findViewById(R.id.topup_final_number_edit);
        mOffersListView = (ListView) findViewById(R.id.topup_final_offers_list);
        Button sendButton = (Button) findViewById(R.id.topup_final_send_btn);
        sendButton.setOnClickListener(this);

        mOffersAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                new ArrayList<String>());
        mOffersListView.setAdapter(mOffersAdapter);
        mOffersListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        String msisdn = mPreferencesManager.getUserMsisdn();
        if (msisdn != null && !msisdn.isEmpty()) {
            // The stored msisdn uses the 00 prefix. Only a leading 00 is swapped for a plus, so
            // "00447700900123" shows as "+447700900123"; any other value just gets a plus in
            // front.
            mNumberEditText.setText("+" + msisdn.replaceFirst("^00", ""));
        }
        // The stored balance and a loading status are shown until the service is bound and
        // answers.
        showCredits();
        mStatusText.setText(R.string.topup_final_loading);

        // Registration comes after the views exist because the handlers write to them, and it
        // lasts until onDestroy.
        mEventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEventBus.unregister(this);
    }

    @Override
    protected void onServiceInitiated() {
        // These are fetched only after binding because both calls need mService.
        mService.getCredits();
        mService.getTopupsByCountryCode(getCountryCode());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only digits and plus signs are kept: "+44 7700-900123" becomes "+447700900123". Unlike
        // registration, no 00 prefix is added.
        String number = mNumberEditText.getText().toString().replaceAll("[^0-9+]", "");
        if (number.isEmpty()) {
            mNumberEditText.setError(getString(R.string.topup_final_number_empty));
            return;
        }
        int position = mOffersListView.getCheckedItemPosition();
        // The second test covers a checked row that lies beyond the offers, should the two lists
        // differ in length.
        if (position == ListView.INVALID_POSITION || position >= mOffers.size()) {
            mStatusText.setText(R.string.topup_final_choose_offer);
            return;
        }
        // While the service is unbound the tap is ignored and the status text is left as it was.
        if (mService != null) {
            mStatusText.setText(R.string.topup_final_sending);
            mService.postTopup(mOffers.get(position).id, number);
        }
    }

    private void showCredits() {
        // This reads the cached balance; it does not query the server.
        mCreditsText.setText(getString(R.string.topup_final_credits, mPreferencesManager.getUserCredits()));
    }

    /**
     * The ISO 3166 country code of the SIM card, else of the network, else of the device's locale:
     * "GB" for a British SIM.
     */
    private String getCountryCode() {
        // Each source is tried only if the previous one gave null or an empty string.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String country = null;
        if (telephonyManager != null) {
            country = telephonyManager.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephonyManager.getNetworkCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device locale. When every source is
        // empty the result is an empty string, which is still sent as the country code.
        return country.toUpperCase(Locale.US);
    }
}
