/*
 * Shows the page of ways to earn credits as five tappable rows, each gated by the same
 * usage-access check. When access is missing, a tap posts a NoUsageAccessEvent on the default
 * EventBus and does nothing else. Otherwise the tap opens a rewards activity, asks the host
 * activity to run a Facebook invitation, or plays a rewarded video. Video taps rotate through
 * three ad networks using the NextVideo name held in mNextVideo, advancing after every tap that
 * passes the gate. The host activity must implement TopItUpListener, and the views looked up in
 * onViewCreated must exist before onResume and the share click use them.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.vungle.publisher.VunglePub;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.NoUsageAccessEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.DailyRewardsActivity;
import mobile.app.topitup.UI.activity.MultilevelActivity;
import mobile.app.topitup.UI.activity.RetentionActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.TopItUpListener;
import mobile.app.topitup.utils.TopitupUtils;

/**
 * Of the AppLovin and AdColony callbacks implemented here, only onAdColonyAdAttemptFinished acts;
 * the others are empty.
 */
public class TopupOfferListPageFragment extends Fragment implements AppLovinAdDisplayListener, AdColonyAdAvailabilityListener, AdColonyAdListener {

    private RelativeLayout mDailyRewardsRelative;
    private RelativeLayout mVideosRelative;
    private RelativeLayout mRetentionRewardsRelative;
    private RelativeLayout mShareFacebookRelative;
    private RelativeLayout mMultilevelRelative;

    /**
     * The credit amounts are strings because they are only passed as format arguments to the
     * description texts in onViewCreated.
     */
    private String mDailyCredits = "50";
    private String mFbCredits = "50";
    private String mVideosCredits = "5";
    private TextView mFbTextView;
    private TextView mVideosTextView;
    private TextView mDailyTextView;
    private ProgressBar mProgressBar;
    private ImageView mCoinsImage;
    private static final String TAG = TopupOfferListPageFragment.class.getSimpleName();
    private VunglePub mVunglePub = VunglePub.getInstance();
    private TopItUpListener mTopitUpListener;
    private EventBus mEventBus = EventBus.getDefault();
    /**
     * Holds a NextVideo constant's name() and is read back with NextVideo.valueOf, so any other
     * string would make valueOf throw IllegalArgumentException.
     */
    private String mNextVideo;
    /**
     * Created and preloaded once in onActivityCreated; the video click shows it only when
     * isAdReadyToDisplay reports true.
     */
    private AppLovinIncentivizedInterstitial myIncent;


    /**
     * Rotation does not follow declaration order: switchNextVideoSource moves VUNGLE to APPLOVIN,
     * APPLOVIN to ADCOLONY, and ADCOLONY back to VUNGLE.
     */
    private enum NextVideo {
        ADCOLONY,
        VUNGLE,
        APPLOVIN
    }

    /**
     * The arguments bundle carries the class's simple name under the key "TAG".
     */
    public static TopupOfferListPageFragment newInstance() {
        TopupOfferListPageFragment earnCredsFragment = new TopupOfferListPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", TAG);
        earnCredsFragment.setArguments(bundle);
        return earnCredsFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mNextVideo = NextVideo.ADCOLONY.name();
        // The cast throws ClassCastException if the host activity does not implement
        // TopItUpListener.
        mTopitUpListener = (TopItUpListener) getActivity();

        // This replaces the ADCOLONY value set above, so the first video tap goes to Vungle.
        mNextVideo = NextVideo.VUNGLE.name();
        myIncent = AppLovinIncentivizedInterstitial.create(getActivity());
        // The stored device id is set as the AppLovin user identifier before the preload starts.
        myIncent.setUserIdentifier(PreferencesManager.getInstance(getActivity()).getUserDeviceId());
        // With a null listener nothing reports when loading finishes, so readiness is checked
        // again at tap time.
        myIncent.preload(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Undoes the coin-to-spinner swap made by the share click, so the row resets when the user
        // returns. Both views are set in onViewCreated, which runs before onResume.
        mCoinsImage.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topup_offers, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDailyRewardsRelative = (RelativeLayout) view.findViewById(R.id.earn_credits_daily_rewards_layout);
        //setting on click listener for Daily Rewards
        mDailyRewardsRelative.setOnClickListener(setupDailyRewardsOnClickListener());

        mVideosRelative = (RelativeLayout) view.findViewById(R.id.earn_credits_videos_layout);
        //setting on click listener for watch videos
        mVideosRelative.setOnClickListener(setupVideosOnClickListener());

        mRetentionRewardsRelative = (RelativeLayout) view.findViewById(R.id.earn_credits_loyalty_rewards_layout);

        //setting on click listener for retention rewards
        mRetentionRewardsRelative.setOnClickListener(setupRetentionRewardOnClickListener());

        mShareFacebookRelative = (RelativeLayout) view.findViewById(R.id.earn_credits_fb_invite_layout);
        //setting on click listener for share facebook button
        mShareFacebookRelative.setOnClickListener(setupShareButtonOnClickListener());

        mMultilevelRelative = (RelativeLayout) view.findViewById(R.id.earn_credits_multilevel_layout);
        //setting on click listener for multilevel view
        mMultilevelRelative.setOnClickListener(setupMultilevelOnClickListener());

        mDailyTextView = (TextView) view.findViewById(R.id.earn_daily_description);
        // Each description format string gets its credit amount, for example "50" for daily
        // rewards.
        mDailyTextView.setText(String.format(getResources().getString(R.string.activity_earn_credit_dailyrewards_description), mDailyCredits));

        mFbTextView = (TextView) view.findViewById(R.id.earn_fb_description);
        mFbTextView.setText(String.format(getResources().getString(R.string.activity_earn_credits_facebook_invitation_description), mFbCredits));

        mVideosTextView = (TextView) view.findViewById(R.id.earn_videos_description);
        mVideosTextView.setText(String.format(getResources().getString(R.string.activity_earn_credit_video_description), mVideosCredits));

        // The spinner and coin image belong to the Facebook invite row.
        mProgressBar = (ProgressBar) view.findViewById(R.id.facebook_progressbar);
        mCoinsImage = (ImageView) view.findViewById(R.id.img_fb_invite_right);
    }

    private boolean checkUsageStatsPermissionGranted() {
        // Below Lollipop (API 21) this returns true without asking TopitupUtils, because
        // usage-stats access only exists from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || TopitupUtils.checkIfAppHasAccessPermission(getActivity());
    }

    /**
     * setup videos on click listener
     */
    private View.OnClickListener setupVideosOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkUsageStatsPermissionGranted()) {
                    mEventBus.post(new NoUsageAccessEvent());
                    return;
                }
                // Starting from VUNGLE, successive taps go Vungle, AppLovin, AdColony, Vungle, and
                // so on.
                switch (NextVideo.valueOf(mNextVideo)) {
                    case VUNGLE:
                        if(mVunglePub.isAdPlayable()) {
                            mVunglePub.playAd();
                        }
                        else {
                            Toast.makeText(getActivity(), getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
                        }
                        // The source advances even when no ad was playable, so the next tap tries
                        // a different network.
                        switchNextVideoSource();
                        break;
                    case ADCOLONY:

                        // No availability check comes before show(); a no-fill result arrives
                        // later in onAdColonyAdAttemptFinished.
                        AdColonyV4VCAd videoAdColony = new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID").withListener(TopupOfferListPageFragment.this);
                        videoAdColony.show();
                        switchNextVideoSource();
                        break;
                    case APPLOVIN:
                        if(myIncent.isAdReadyToDisplay()) {
                            // This fragment is passed as the display listener, and null is passed
                            // for the other two listener arguments.
                            myIncent.show(getActivity(), null, null, TopupOfferListPageFragment.this);
                        } else {
                            // The AppLovin case reuses the Vungle-unavailable text for its toast.
                            Toast.makeText(getActivity(), getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
                        }
                        switchNextVideoSource();
                        break;
                }
            }
        };
    }

    /**
     * setup retention rewards on click listener
     */
    private View.OnClickListener setupRetentionRewardOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkUsageStatsPermissionGranted()) {
                    mEventBus.post(new NoUsageAccessEvent());
                    return;
                }
                Intent retentionIntent = new Intent(getActivity(), RetentionActivity.class);
                startActivity(retentionIntent);
            }
        };
    }

    /**
     * setup daily rewards on click listener
     */
    private View.OnClickListener setupDailyRewardsOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkUsageStatsPermissionGranted()) {
                    mEventBus.post(new NoUsageAccessEvent());
                    return;
                }
                Intent dailyRewardsIntent = new Intent(getActivity(), DailyRewardsActivity.class);
                startActivity(dailyRewardsIntent);
            }

        };
    }

    /**
     * setup share button on click listener
     */
    private View.OnClickListener setupShareButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkUsageStatsPermissionGranted()) {
                    mEventBus.post(new NoUsageAccessEvent());
                    return;
                }
                // The coin is swapped for a spinner while the host activity handles the
                // invitation; onResume swaps them back.
                mCoinsImage.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mTopitUpListener.onfacebookGetInvitation();
            }
        };
    }

    /**
     * setup multilevel referral program
     */
    private View.OnClickListener setupMultilevelOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkUsageStatsPermissionGranted()) {
                    mEventBus.post(new NoUsageAccessEvent());
                    return;
                }
                Intent multilevelIntent = new Intent(getActivity(), MultilevelActivity.class);
                startActivity(multilevelIntent);
            }
        };
    }


    /**
     * Called only from the video click, after the permission gate has passed.
     */
    private void switchNextVideoSource() {
        switch (NextVideo.valueOf(mNextVideo)) {
            case ADCOLONY:
                mNextVideo = NextVideo.VUNGLE.name();
                break;
            case VUNGLE:
                mNextVideo = NextVideo.APPLOVIN.name();
                break;
            case APPLOVIN:
                mNextVideo = NextVideo.ADCOLONY.name();
                break;
        }
        // Logs the source that the next tap will use.
        Log.d("Video Source:", mNextVideo);
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {

    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {

    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // noFill() means AdColony had no ad to show, so the same unavailable toast as the other
        // networks appears.
        if (ad.noFill()) {
            Toast.makeText(getActivity(), getString(R.string.vungle_ad_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {

    }
}
