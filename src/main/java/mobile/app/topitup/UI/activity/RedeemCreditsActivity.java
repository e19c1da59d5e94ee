/*
 * Hosts RedeemFragment under a titled action bar with an up button, and colours the status bar on
 * Lollipop and later. It forwards the fragment's OnRedeemCreditsListener callbacks to mService:
 * entering asks for the user status, submitting sends a redeem request with the credits and wallet
 * address, and the history callback asks for transactions. Each forward is skipped while mService
 * is null, so such calls are dropped rather than queued.
 */
package mobile.app.topitup.UI.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.fragment.RedeemFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.OnRedeemCreditsListener;

public class RedeemCreditsActivity extends TopitappBaseActivity implements OnRedeemCreditsListener {
    PreferencesManager mPreferences;
    private RedeemFragment mRedeemFragment;

    @Override
    protected void onServiceInitiated() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeem_credits);

        mPreferences = PreferencesManager.getInstance(this);

        // setStatusBarColor only exists from Lollipop, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.topitup_actionbar_red));
        }




        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_redeem_credits_title));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A new fragment is created on every onCreate but only committed on a fresh start. After
        // recreation, this field holds an instance that was never added.
        mRedeemFragment = new RedeemFragment();

        // A recreation keeps the restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mRedeemFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean success = false;

        // The up arrow closes this activity rather than navigating to a parent; other items go to
        // the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(menuItem);
        }

        return success;
    }

    @Override
    public void onRedeemEntered() {
        if(mService != null) {
            mService.getUserStatus();
        }
    }

    @Override
    public void onRedeemSubmitted(int credits, String walletAddress) {
        if(mService != null) {
            mService.sendRedeemRequest(credits, walletAddress);
        }
    }

    @Override
    public void onRedeemTransactionHistory() {
        if(mService != null) {
            mService.getTransactionHistory();
        }
    }
}
