/*
 * Hosts the main tabbed screen: a ViewPager of pages whose tab labels, credits counter and top-up
 * and redeem buttons are wired in onCreate, while an unregistered user is sent to registration or
 * to the welcome slides. Server work goes through mService from the base activity;
 * onServiceInitiated loads credits, user and store status, offerwall apps and transaction history,
 * and starts GCM registration when GAID or GCM delivery is not yet recorded. EventBus events,
 * received only between onResume and onPause, update the credits text, refetch history, post
 * preferences, refresh the store page or rebuild the ad wall. The invite flow runs from
 * onfacebookGetInvitation through the referrer event to a Branch short link and a filtered share
 * chooser. Vungle and AdColony are set up on create and paused and resumed with the activity.
 */
package mobile.app.topitup.UI.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.jirbo.adcolony.AdColony;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.Orientation;
import com.vungle.publisher.VunglePub;

import de.greenrobot.event.EventBus;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mobile.app.topitup.Events.MainActivityEvent;
import mobile.app.topitup.Events.MultilevelEvent;
import mobile.app.topitup.Events.NoUsageAccessEvent;
import mobile.app.topitup.Events.StoreUpdatedEvent;
import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.dialog.GrantUsageAccessDialog;
import mobile.app.topitup.adapter.TopItUpPagerAdapter;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.adwall.MarketReport;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.listener.OnGcmRegisteredListener;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.mmsdk1373235031;
import mobile.app.topitup.utils.DateUtils;
import mobile.app.topitup.utils.OfferWallRegistrar;
import mobile.app.topitup.utils.TopitupUtils;
import mobile.app.topitup.view.PagerSlidingTabStrip;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends TopitappBaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, OnGcmRegisteredListener,
        TopItUpListener, OnDialogDismissListener {
    /**
     * Default bus instance; it is registered in onResume and unregistered in onPause, so the
     * onEvent handlers below run only while the activity is resumed.
     */
    private EventBus mEventBus = EventBus.getDefault();

    /**
     * Start kind from TopitupUtils.checkAppStart; onCreate uses it to choose between welcome and
     * registration, and in GCM setup NEW_VERSION forces a fresh registration.
     */
    private TopitupUtils.AppStart appStart;
    private TextView mCreditsTextView;
    private RelativeLayout mTopUpButton;
    private PreferencesManager mPreferencesManager;
    private TopItUpPagerAdapter mTopItUpPagerAdapter;
    private RelativeLayout mBtcRedeemButton;
    private ViewPager mViewPager;
    /**
     * True until the first checkAdWallVisibleAndReload call, which only clears it, so the first
     * resume after onCreate does not reinitialise the ad wall.
     */
    private boolean mFirstAdWallLoad = true;
    /**
     * Index of the last selected tab; it starts at 0 to match the tab colored white in onCreate,
     * and onPageSelected uses it to grey out the old tab and to detect leaving the store page (2).
     */
    private int previousPage = 0;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Scratch reference reused for whichever tab label is being styled; it holds no lasting state.
     */
    private TextView textView;

    @SuppressWarnings("unused")
    public void onEvent(MainActivityEvent event) {
        String action = event.getAction();

        // Actions that match no case do nothing, and SuccessInvitationReceived is matched but also
        // does nothing.
        switch (action) {
            case "CreditsUpdated":
                // Reads the count from preferences, not from the event.
                mCreditsTextView.setText(String.valueOf(mPreferencesManager.getUserCredits()));
                break;

            case "GcmPushReceived":
                if (mService != null) {
                    // Refetches history and credits after a push; both requests are skipped while
                    // mService is null.
                    mService.getTransactionHistory(DateUtils.getJavaScriptFriendlyDateStringStartTest());
                    mService.getCredits();
                }
                break;

            case "GcmPushReceivedWithPreferences":
                if (mService != null) {
                    mService.getTransactionHistory(DateUtils.getJavaScriptFriendlyDateStringStartTest());
                    mService.getCredits();
                }
                // Unlike the plain push case, this also sends the event's JSON to the server, even
                // when mService is null, in which case postPreferences prints the failure and goes
                // on.
                postPreferences(event.getJsonObject());
                break;

            case "SuccessInvitationReceived":
                break;
        }
    }

    /**
     * The referrer from getReferrerInvitation becomes the invite link shared from the earn-credits
     * list. A failed fetch shares nothing.
     */
    @SuppressWarnings("unused")
    public void onEvent(MultilevelEvent event) {
        // Both tests must pass: the status must match this exact string and the message, which
        // carries the referrer, must be non-empty, or no link is built.
        if ("InvitationFetchSucceded".equals(event.getmStatus()) && !event.getmMessage().isEmpty()) {
            shareAppInviteOnFb(event.getmMessage());
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(StoreUpdatedEvent event) {
        // Page 2 is the store tab; updates that arrive while another tab is showing are ignored
        // here.
        if (mViewPager.getCurrentItem() == 2) {
            // Re-select the store page and refresh the pager
            mViewPager.setCurrentItem(2);
            mTopItUpPagerAdapter.notifyDataSetChanged();
        }
    }
    
    @SuppressWarnings("unused")
    public void onEvent(UserVerificationEvent event) {
        String status = event.getStatus();

        switch (status) {
            // Once GCM registration completes, the ad wall is rebuilt through refreshAdwall and
            // reloaded again if its page is showing.
            case "GcmRegistrationComplete":
                refreshAdwall();
                break;
            default:
                break;
        }

    }

    @SuppressWarnings("unused")
    public void onEvent(NoUsageAccessEvent event) {


        // Uses the same tag as checkUsageStatsPermissionGranted, so both paths map to
        // GrantUsageAccessDialog in showDialog.
        final String tag = "UsageStatisticsConfirmDialog";
        showDialog(tag);
    }

    /**
     * Shared SDK singleton; initVungle configures it, and onResume and onPause pass the activity
     * lifecycle on to it.
     */
    final VunglePub vunglePub = VunglePub.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.fragment_topitup_main);
        // Must be computed before the registration check below and before
        // checkGcmRegisteredAndRegisterIfNeeded reads it.
        appStart = TopitupUtils.checkAppStart(this);

        // Needed before initVungle and initAdColony, which read the stored device id through it.
        mPreferencesManager = PreferencesManager.getInstance(this);
        mmsdk1373235031.start(getApplicationContext());

        // getSupportActionBar can return null when the theme has no action bar; the
        // NullPointerException is caught so the screen still loads without the custom title.
        try {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setCustomView(R.layout.action_bar_custom_title_view);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        initVungle();
        initAdColony();
        initAppLovin();

        initUsageStats(R.color.topitup_actionbar_red);
        
        // An unregistered user is sent away: a returning user who has passed the splash goes to
        // registration, and anyone else sees the welcome slides. finish() does not leave this
        // method, so the views below are still set up.
        if (!mPreferencesManager.isUserRegistered()) {
        	
        	// This means this is not the first time usage
        	if ( appStart != TopitupUtils.AppStart.FIRST_TIME && mPreferencesManager.isSplashScreenPassed() ) {
                Intent registrationActivity = new Intent(this, RegistrationActivity.class);
                startActivity(registrationActivity);
                finish();
            }
            else {
                Intent welcomeIntent = new Intent(this, ScreenSlidePagerActivity.class);
                startActivity(welcomeIntent);
                finish();
            }
        }
        
        // Status bar coloring needs API 21, and the flag lets the window draw the bar background
        // so that setStatusBarColor takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             Window window = getWindow();
             window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
             window.setStatusBarColor(getResources().getColor(R.color.topitup_status_bar_red));
        }
        
        mCreditsTextView = (TextView) findViewById(R.id.activity_main_credits_txt);
        mTopUpButton = (RelativeLayout) findViewById(R.id.topup_proceeded_relative);
        mTopUpButton.setOnClickListener(this);
        mBtcRedeemButton = (RelativeLayout) findViewById(R.id.btc_redeem_proceeded_relative);
        mBtcRedeemButton.setOnClickListener(this);

        // The adapter builds the pages; onPageSelected, the menu and the store handler treat index
        // 0 as the ad wall, 2 as the store and 3 as transaction history.
        mTopItUpPagerAdapter = new TopItUpPagerAdapter(this, getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mTopItUpPagerAdapter);
        
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(mViewPager);

        // Set tab colors
        tabStrip.setBackgroundResource(R.drawable.selector_tab_text_colors);

        // The strip's first child is the LinearLayout of tab labels; tab 0 starts white because it
        // is the page selected at launch.
        LinearLayout view = (LinearLayout) tabStrip.getChildAt(0);
        textView = (TextView) view.getChildAt(0);
        textView.setTextColor(getResources().getColor(R.color.topitup_white));

       
        // Styles four tabs, so the strip must hold at least four label views or getChildAt returns
        // null and the next call fails. Each tab is a third of the display wide, e.g. 1080 px
        // gives 360 px, so four tabs together are wider than the display.
        for (int i = 0; i < 4; i++) {
            textView = (TextView) view.getChildAt(i);


            textView.setTypeface(null, Typeface.NORMAL);
            textView.setMaxLines(2);
            int tabWidth = calculateTabWidth(getDisplayWidthPixels());
            textView.setWidth(tabWidth);
        }

        // Page changes go to onPageSelected, which recolors the tabs and starts the fetch for each
        // page.
        tabStrip.setOnPageChangeListener(this);
    }

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Settings and activity items are handled here; any other item goes to the superclass, and
        // its result is returned.
        boolean handled = true;
    	int id = item.getItemId();
        switch (id) {
        
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
        
            case R.id.action_activity:
                // Page 3 is the page for which onPageSelected fetches transaction history.
                mViewPager.setCurrentItem(3);
                break;
                
            default :
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mEventBus.register(this);
        vunglePub.onResume();
        AdColony.resume(this);

        // Uses mService, which may still be null on the first resume; in that case the update flag
        // stays set for a later call.
        checkShouldUpdateTransactionHistory();

        // Re-reads the stored count on every resume.
        mCreditsTextView.setText(String.valueOf(mPreferencesManager.getUserCredits()));
        
        if (mService != null) {
            getOfferWallApps();
        }

        // On Lollipop and above, the usage access dialog is shown on each resume for as long as
        // access is missing.
        checkUsageStatsPermissionGranted();
        // The first resume after creation only clears mFirstAdWallLoad; later resumes reload the
        // ad wall if page 0 is showing.
        checkAdWallVisibleAndReload();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mEventBus.unregister(this);
        vunglePub.onPause();
        AdColony.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onServiceInitiated() {
        // check if registered and first data load
        mService.getCredits();
        mService.getUserStatus();
        mService.getStoreStatus();

        // Registration starts only when GAID or GCM delivery is not yet recorded as done in
        // preferences.
        if (!checkGcmAndGaidSet()) {
            // register for GCM
            checkGcmRegisteredAndRegisterIfNeeded();
        }


        // Offerwall apps and history are requested on every service start, and
        // getTransactionHistory also marks the first history fetch as done.
        getOfferWallApps();
        getTransactionHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are handed to the pager adapter, so the page fragments that started other
        // activities receive them.
        mTopItUpPagerAdapter.delegateActivityResult(requestCode, resultCode, data);
    }

    
    private boolean checkUsageStatsPermissionGranted() {

        boolean result = false;
        // Below Lollipop nothing is checked or shown, and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            
            // check permission
            if (TopitupUtils.checkIfAppHasAccessPermission(this) == false) {
                // ask for permission
                // open dialog
                final String tag = "UsageStatisticsConfirmDialog";
                showDialog(tag);
            } else {
                result  = true;
            }
        }
        
        return result;
    }

    private void initVungle() {
        //Init the Vungle offerwall
        vunglePub.init(this, getString(R.string.vungle_app_id));

        final AdConfig globalAdConfig = vunglePub.getGlobalAdConfig();

        // Ad Specific Options
        globalAdConfig.setSoundEnabled(true);
        // matchVideo plays each ad in the orientation of its own video.
        globalAdConfig.setOrientation(Orientation.matchVideo);

        // Incentivized views are tied to the stored device id, the same id that AdColony gets as
        // its custom id.
        globalAdConfig.setIncentivized(true);
        globalAdConfig.setIncentivizedUserId(mPreferencesManager.getUserDeviceId());

    }

    private void initAdColony() {
        // Builds a string such as "version:<versionName>,store:google"; if the package lookup
        // fails, only "version:" is sent.
        String client_options = "version:";

        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            client_options += pInfo.versionName;
            client_options += ",store:google";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AdColony.configure(this, client_options,
                "YOUR_ADCOLONY_APP_ID",
                "YOUR_ADCOLONY_ZONE_ID");
        AdColony.setCustomID(mPreferencesManager.getUserDeviceId());

    }

    private void initAppLovin() {
        // Initialised with the application context rather than the activity, and not touched again
        // in this class.
        AppLovinSdk.initializeSdk(getApplicationContext());


    }

    private void refreshAdwall() {
    	
    	// Rebuilds the ad wall first; the visibility check may then reinitialise it a second time
    	// when page 0 is current and this is not the first load.
    	mTopItUpPagerAdapter.reInitAdWall();
    	checkAdWallVisibleAndReload();
    }
    
    private void getOfferWallApps() {
        try {
            // Any failure, including a null mService, is printed and ignored, so callers need no
            // null guard.
            mService.getOfferwallApps();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- Dialogs ---
    private void showDialog(String tag) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        // When a fragment with this tag already exists, no new dialog is made and the transaction
        // only records its removal; otherwise the tag selects the dialog class, and an unknown tag
        // shows nothing.
        if (prev != null) {
            ft.remove(prev);
            ft.addToBackStack(null);
        } else {
        	
            DialogFragment dialogFragment = null;
            
            switch (tag) {

                case "UsageStatisticsConfirmDialog":
                    dialogFragment = new GrantUsageAccessDialog();
                    break;

                default:
                    break;
            }
            // DialogFragment.show commits the transaction and adds the fragment under the tag,
            // which is what findFragmentByTag finds on the next call.
            if (dialogFragment != null) dialogFragment.show(ft, tag);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the top-up and redeem buttons are given this listener in onCreate; any other id is
        // ignored.
        switch (v.getId()) {

            // TOP-IT-UP
            case R.id.topup_proceeded_relative:
                Intent topUpIntent = new Intent(this, TopupFinalActivity.class);
                startActivity(topUpIntent);
                break;

            // BTC-REDEEM
            case R.id.btc_redeem_proceeded_relative:
                Intent redeemIntent = new Intent(this, RedeemCreditsActivity.class);
                startActivity(redeemIntent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // Looks the strip up again instead of using tabStrip; both come from R.id.tabs. The new
        // tab turns white and the previous one takes the unselected shade.
        LinearLayout tabsLayout = (LinearLayout) ((PagerSlidingTabStrip) findViewById(R.id.tabs)).getChildAt(0);
        textView = (TextView) tabsLayout.getChildAt(position);
        textView.setTextColor(ContextCompat.getColor(this, R.color.topitup_white));
        textView = (TextView) tabsLayout.getChildAt(previousPage);
        textView.setTextColor(ContextCompat.getColor(this, R.color.topitup_white_unselected));

        // Page 0 is the ad wall, and each visit to it requests fresh offerwall apps.
        if (position == 0) {
            // update the adwall
            getOfferWallApps();
        }

        // Leaving the store with one fragment on its back stack pops that fragment; e.g. moving
        // from 2 to 3 with a back stack of 1 pops the store fragment and then fetches history for
        // page 3.
        if (previousPage == 2 && mTopItUpPagerAdapter.getStoreBackStack() == 1) {
            // Prepare to reset store layout for new products
            mTopItUpPagerAdapter.popStoreFragment();
        }
        
        if (position == 3) {
        	// Fetch all user transactions from the server
        	getTransactionHistory();
        }
        
        // Updated last, so the checks above still see the page being left.
        previousPage = position;

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // --- Utils ---

    private boolean checkGcmAndGaidSet() {
        // returns REGISTERED status : GAID + GCM
        return mPreferencesManager.isGaidSet() && mPreferencesManager.isGcmSent();
    }

    /**
     * mService must be non-null here; callers are onServiceInitiated and onPageSelected. Besides
     * fetching, this records that the first history fetch happened.
     */
    private void getTransactionHistory() {
        
        mService.getTransactionHistory(DateUtils.getJavaScriptFriendlyDateStringStartTest());
        mPreferencesManager.setFirstTimeHistoryFetched(true);
    }

    private void checkGcmRegisteredAndRegisterIfNeeded() {
        final OfferWallRegistrar registrar = new OfferWallRegistrar(this);
        registrar.setOnRegisteredListener(this);

        // A missing id or a new app version starts a background registration, whose result comes
        // back through OnGcmRegistered or OnGcmRegistrationError; with an existing id and the
        // pending flag set, the stored id is resent instead.
        if (registrar.getRegistrationId() == null || appStart.equals(TopitupUtils.AppStart.NEW_VERSION)) {
            registrar.registerInBackground("YOUR_GCM_SENDER_ID");
        } else if (registrar.getRegistrationId() != null && mPreferencesManager.isGcmRegistrationPending()) {
            // Here the gcm registration id is locally created, but the server postGcm is pending => finish it
            sendGcmRegistrationEventToService(registrar.getRegistrationId());
        } else if (registrar.getRegistrationId() != null && appStart.equals(TopitupUtils.AppStart.NEW_VERSION)) {
            sendGcmRegistrationEventToService(registrar.getRegistrationId());
        }

    }

    private void sendGcmRegistrationEventToService(String registrationId) {
        String mcc = null;
        String mnc = null;

        // MCC and MNC stay null when no network info is available, and are still sent with the
        // registration id.
        Map<String, String> netInfo = TopitupUtils.getUserNetworkInfo(this);
        if (netInfo != null) {
            mcc = netInfo.get("MCC");
            mnc = netInfo.get("MNC");
        }

        // The arguments go in the order mnc, mcc, registration id.
        mService.updateDeviceInfo(mnc, mcc, registrationId);
    }
    
    // GCM Callbacks
    @Override
    public void OnGcmRegistered(String registrationId) {
        // Gcm registration complete

        mPreferencesManager.setGcmRegistrationPending(true);
        // Pending is set before sending, so if the server update does not complete, a later GCM
        // check that finds a stored id and this flag resends it.
        sendGcmRegistrationEventToService(registrationId);

    }

    @Override
    public void OnGcmRegistrationError(Exception exception) {

        // Gcm registration error
        mPreferencesManager.setGcmRegistrationPending(false);
        // Clearing both flags makes checkGcmAndGaidSet return false, so the next
        // onServiceInitiated tries registration again.
        mPreferencesManager.setGcmSent(false);
    }

    private void checkUserDeviceIdAndInit() {
        // An id is only filled in when none is stored, so an existing id is never replaced.
        if (mPreferencesManager.getUserDeviceId().isEmpty()) {
            // Get hardwareId
            final String uniqueDeviceId = TopitupUtils.getDeviceId(this);
            mPreferencesManager.setUserDeviceId(uniqueDeviceId);
        }
    }
    
    private void checkAdWallVisibleAndReload() {
    	
    	if (mFirstAdWallLoad) {
    		// NO ADWALL IS PRESENT, WHEN NEXT VISIBILITY CHANGE OCCURS RELOAD IT
            mFirstAdWallLoad = false;
        } else {
        	
        	if (mViewPager.getCurrentItem() == 0) {
        		mTopItUpPagerAdapter.reInitAdWall();
            }
        }
    }

    private void checkShouldUpdateTransactionHistory() {

        // The flag is cleared before the requests, so one set flag gives one refresh; with no
        // service the flag stays set for a later resume.
        if (mService != null && mPreferencesManager.shouldUpdateTransactionHistory()) {

            mPreferencesManager.setShouldUpdateTransactionHistory(false);
            mService.getTransactionHistory(DateUtils.getJavaScriptFriendlyDateStringStartTest());
            mService.getCredits();
        }
    }
    
    private void onShareFbPosted() {
    	
    	try {
    		// Stores the current time in milliseconds; any exception from preferences is printed
    		// and ignored.
    		mPreferencesManager.setNextFbShareTimeAvailable(System.currentTimeMillis());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void shareAppInviteOnFb(String referrer) {
        JSONObject params = new JSONObject();
        try {
            params.put("referrer", referrer);
        } catch (JSONException e) {
        }

        Branch branch = Branch.getInstance(getApplicationContext());
        // Asks Branch for a short link on channel facebook with feature app_invite, carrying the
        // referrer; the callback opens the share chooser with the returned url.
        branch.getShortUrl("facebook", "app_invite", null, params, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                showShareChooser(url);
            }
        });
    }


    public void showMainView() {
    }

    private void showShareChooser(String url) {

        List<Intent> targetShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Finds every activity that can take a plain-text ACTION_SEND; if there are none, nothing
        // is shown.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfos.isEmpty()) {
        	
            System.out.println("Have package");
            for (ResolveInfo resInfo : resInfos) {
            
                String packageName = resInfo.activityInfo.packageName;
            	Log.i("Package Name", packageName);
            	String[] list = getResources().getStringArray(R.array.packages);
            	
            	// Packages listed in R.array.packages are left out of the chooser.
            	if (Arrays.asList(list).contains(packageName)) {
                    continue;
                }
            	
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                intent.setPackage(packageName);
                targetShareIntents.add(intent);
            }
            if (!targetShareIntents.isEmpty()) {
                System.out.println("Have Intent");
                // The first intent becomes the chooser's target and the rest are offered as extra
                // entries; e.g. handlers A, B and C with B excluded give a chooser for A with C as
                // an initial intent.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getResources().getString(R.string.main_activity_action_bar_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));

                startActivity(chooserIntent);
            } else {
                System.out.println("Do not Have Intent");
            }
        }
    }

    /**
     * Any exception, including one from a null mService, is printed and dropped.
     */
    private void postPreferences(JSONObject object) {

        try {
            mService.postPreferences(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getDisplayWidthPixels() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
    
    private int calculateTabWidth(final int screenWidth) {
    
        // 100 px is the fallback when the width is not positive; e.g. 0 gives 100 and 720 gives
        // 240.
        int tabWidth = 100;
        
        if (screenWidth > 0) {
            tabWidth = screenWidth / 3;
        }
        
        return tabWidth;
    }
    
    //  ------------ Adwall callbacks ------------
    
    @Override
    public void onAdwallRefreshed() {

        try {
        	
            // Acts only once the service exists; an IllegalStateException from the adapter calls
            // is printed and ignored.
            if (mService != null) {
                getOfferWallApps();
            	mTopItUpPagerAdapter.notifyDataSetChanged();
            	mTopItUpPagerAdapter.reInitAdWall();
            }
      
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }

    @Override
    public void onAdwallClick(String serverURL, MarketReport report) {

        if (mService != null) {
            // The click report is dropped while mService is null.
            mService.postOfferwallApp(serverURL, report);
        }
    }

    @Override
    public void onfacebookGetInvitation() {

        try {
            // The referrer reply arrives as a MultilevelEvent; failures here are printed and
            // ignored.
            mService.getReferrerInvitation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --dialogs

    @Override
    public void onDialogPositiveButtonPressed(Class dialogClass) {

        try {
            // Open Settings usage access screen
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
            // When no settings screen can be opened, the failure is recorded in preferences.
            mPreferencesManager.setAppUsageEnablingFailed(true);
        }
    }

    @Override
    public void onDialogNegativeButtonPressed(Class dialogClass) {
        // Do nothing
    }
}
