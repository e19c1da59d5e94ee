/*
 * Shows five daily-reward rows, which stay invisible from onCreate until a DailyRewardsEvent
 * arrives over the default EventBus. onServiceInitiated asks the service for the rewards, and a
 * fetch-success event fills each row through initReward, which chooses consumed, available or
 * unavailable rendering. Tapping a row opens a confirmation dialog, stores the row's view id and
 * posts a claim. The dialog's positive callback then drops that row's click listener and either
 * opens a notification-enable prompt, throttled through PreferencesManager, or finishes the
 * activity. Bus registration happens in onCreate and is undone in onDestroy.
 */
package mobile.app.topitup.UI.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import mobile.app.topitup.Events.DailyRewardsEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.UI.dialog.DailyRewardSubmittedDialogFragment;
import mobile.app.topitup.UI.dialog.DailyRewardsNotificationEnableDialogFragment;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.DailyReward;
import mobile.app.topitup.listener.OnDialogDismissListener;
import mobile.app.topitup.utils.DateUtils;

public class DailyRewardsActivity extends TopitappBaseActivity implements
        View.OnClickListener, OnDialogDismissListener {

    /**
     * Extra key set to true on the SettingsActivity intent started from the notification-enable
     * prompt.
     */
    public static final String ACTIVATE_REWARD = "ACTIVATE_REWARD";


    private RelativeLayout mDayOneRelative;
    private TextView mFirstDayText;
    private RelativeLayout mDayTwoRelative;
    private TextView mSecondDayText;
    private RelativeLayout mDayThreeRelative;
    private TextView mThirdDayText;
    private RelativeLayout mDayFourRelative;
    private TextView mFourthDayText;
    private RelativeLayout mDayFifthRelative;
    private TextView mFifthDayText;
    /**
     * Loop temporary in onEvent, holding the reward currently being passed to initReward.
     */
    private DailyReward reward;
    /**
     * Replaced by the list from each fetch-success event and not read anywhere else.
     */
    private ArrayList<DailyReward> mRewards;
    private TextView mFirstDayTextComment;
    private TextView mSecondDayTextComment;
    private TextView mThirdDayTextComment;
    private TextView mFourthDayTextComment;
    private TextView mFifthDayTextComment;
    private ImageView mFirstImage;
    private ImageView mSecondImage;
    private ImageView mThirdImage;
    private ImageView mFourthImage;
    private ImageView mFifthImage;
    private EventBus mEventBus = EventBus.getDefault();
    private PreferencesManager mPreferencesManager;
    /**
     * Defines which of the Relative Layouts
     * the user clicked in order to later set
     * the corresponding Daily Reward pending
     * once the submitted dialog is confirmed.
     */
    private int mClickedRewardLayoutId = -1;

    /**
     * EventBus calls this for each posted DailyRewardsEvent. The status must be non-null, because
     * a string switch on null throws NullPointerException. On fetch success, list indexes 0 to 4
     * each map to one row. Entries past index 4 are visited but match no case, and a shorter list
     * leaves the remaining rows as laid out.
     */
    public void onEvent(DailyRewardsEvent event) {
        String status = event.getmStatus();
        switch (status) {
            case DailyRewardsEvent.DAILY_REWARDS_FETCH_SUCCEEDED:
                mRewards = event.getmRewards();
                for (int i = 0; i < mRewards.size(); i++) {
                    reward = mRewards.get(i);
                    switch (i) {
                        case 0:
                            initReward(reward, i, mFirstDayText);
                            break;
                        case 1:
                            initReward(reward, i, mSecondDayText);
                            break;
                        case 2:
                            initReward(reward, i, mThirdDayText);
                            break;
                        case 3:
                            initReward(reward, i, mFourthDayText);
                            break;
                        case 4:
                            initReward(reward, i, mFifthDayText);
                            break;
                    }
                }
                break;
            case DailyRewardsEvent.DAILY_REWARDS_FETCH_FAILED:
                break;
            case DailyRewardsEvent.DAILY_REWARDS_POSTED:
                break;
        }
        // Runs for every status, so failure and posted events also reveal the rows, even when they
        // were never filled.
        toggleUIVisibility(View.VISIBLE);
    }

    /**
     * State is decided in a fixed order. A consumed reward wins whatever its timestamp. An
     * mAvailableAt of -1 means no time is known, so the row is unavailable with no countdown.
     * Otherwise the timestamp is compared with now: for example, mAvailableAt = now + 3,600,000 ms
     * gives unavailable with a countdown, while mAvailableAt <= now gives available. The textView
     * argument is used only for the label below; the state rendering looks up the row by
     * rewardPos.
     */
    private void initReward(DailyReward reward, int rewardPos, TextView textView) {
        if (reward.mConsumed) {
            setRewardConsumed(rewardPos);
        } else if (reward.mAvailableAt != -1L) {
            long now = System.currentTimeMillis();
            if (now >= reward.mAvailableAt) {
                setRewardAvailable(rewardPos);
            } else {
                setRewardUnavailable(rewardPos, true, reward.mAvailableAt);
            }
        } else {
            setRewardUnavailable(rewardPos, false, -1);
        }

        // Each position uses its own day-specific format string with the reward's credits as the
        // argument. Positions outside 0 to 4 set no label.
        switch (rewardPos) {
            case 0:
                textView.setText(String.format(getResources()
                                .getString(R.string.activity_dailyrewards_first_day),
                        reward.mCredits));
                break;
            case 1:
                textView.setText(String.format(getResources()
                                .getString(R.string.activity_dailyrewards_second_day),
                        reward.mCredits));
                break;
            case 2:
                textView.setText(String.format(getResources()
                                .getString(R.string.activity_dailyrewards_third_day),
                        reward.mCredits));
                break;
            case 3:
                textView.setText(String.format(getResources()
                                .getString(R.string.activity_dailyrewards_fourth_day),
                        reward.mCredits));
                break;
            case 4:
                textView.setText(String.format(getResources()
                                .getString(R.string.activity_dailyrewards_fifth_day),
                        reward.mCredits));
                break;
        }
    }

    /**
     * Removing the click listener stops a consumed row from opening the dialog and posting again.
     * The rest is styling: white background, hint-coloured comment, green label and the claimed
     * icon.
     */
    private void renderRewardConsumed(RelativeLayout relativeLayout,
                                      TextView commentText,
                                      TextView text,
                                      ImageView imageView) {
        relativeLayout.setBackgroundColor(Color.WHITE);
        relativeLayout.setOnClickListener(null);
        commentText.setText(getResources()
                .getString(R.string.activity_dailyrewards_consumed));
        commentText.setTextColor(getResources()
                .getColor(R.color.topitup_hint_text_color));
        text.setTextColor(getResources()
                .getColor(R.color.wasabee_green));
        imageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.icn_earn_dailyreward_claimed));
    }

    /**
     * Only re-enables the row and does not reattach a click listener. A listener removed earlier
     * by consumed or pending rendering therefore stays removed.
     */
    private void renderRewardAvailable(RelativeLayout relativeLayout,
                                       TextView commentText,
                                       ImageView imageView) {
        relativeLayout.setEnabled(true);
        commentText.setText(String.format(getResources()
                .getString(R.string.activity_dailyrewards_available)));
        imageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.icn_earn_dailyreward));
    }

    /**
     * Disables the row. When today is true, the comment shows the countdown text through the
     * format string; otherwise it shows the generic unavailable text and timeleft is ignored.
     */
    private void renderRewardUnavailable(RelativeLayout relativeLayout,
                                         TextView commentText,
                                         ImageView imageView,
                                         boolean today,
                                         String timeleft) {
        relativeLayout.setEnabled(false);
        if (!today) {
            commentText.setText(String.format(getResources().
                    getString(R.string.activity_dailyrewards_unavailable)));
        } else {
            commentText.setText(String.format(getResources()
                            .getString(R.string.activity_earn_credits_daily_rewards_comment),
                    timeleft));
        }
        imageView.setImageDrawable(getResources()
                .getDrawable(R.drawable.icn_earn_dailyreward_future));
    }

    /**
     * Only drops the click listener, leaving the row's look unchanged, so a second tap on a
     * claimed row cannot reopen the dialog or post again.
     */
    private void renderRewardPending(RelativeLayout relativeLayout) {
        relativeLayout.setOnClickListener(null);
    }

    /**
     * Maps a zero-based day index to that row's views; indexes other than 0 to 4 do nothing.
     * setRewardAvailable and setRewardUnavailable use the same mapping.
     */
    private void setRewardConsumed(int mDay) {
        switch (mDay) {
            case 0:
                renderRewardConsumed(mDayOneRelative, mFirstDayTextComment,
                        mFirstDayText, mFirstImage);
                break;
            case 1:
                renderRewardConsumed(mDayTwoRelative, mSecondDayTextComment,
                        mSecondDayText, mSecondImage);
                break;
            case 2:
                renderRewardConsumed(mDayThreeRelative, mThirdDayTextComment,
                        mThirdDayText, mThirdImage);
                break;
            case 3:
                renderRewardConsumed(mDayFourRelative, mFourthDayTextComment,
                        mFourthDayText, mFourthImage);
                break;
            case 4:
                renderRewardConsumed(mDayFifthRelative, mFifthDayTextComment,
                        mFifthDayText, mFifthImage);
                break;
        }
    }

    private void setRewardAvailable(int mDay) {
        switch (mDay) {
            case 0:
                renderRewardAvailable(mDayOneRelative, mFirstDayTextComment,
                        mFirstImage);
                break;
            case 1:
                renderRewardAvailable(mDayTwoRelative, mSecondDayTextComment,
                        mSecondImage);
                break;
            case 2:
                renderRewardAvailable(mDayThreeRelative, mThirdDayTextComment,
                        mThirdImage);
                break;
            case 3:
                renderRewardAvailable(mDayFourRelative, mFourthDayTextComment,
                        mFourthImage);
                break;
            case 4:
                renderRewardAvailable(mDayFifthRelative, mFifthDayTextComment,
                        mFifthImage);
                break;
        }
    }

    /**
     * The remaining-time string is computed before the switch even when today is false. In that
     * case it is called with -1, and renderRewardUnavailable then ignores the result.
     */
    private void setRewardUnavailable(int mDay, boolean today, long nextRewardAvailableAt) {
        String timeleft = DateUtils.getRemainingTime(this, nextRewardAvailableAt);
        switch (mDay) {
            case 0:
                renderRewardUnavailable(mDayOneRelative, mFirstDayTextComment,
                        mFirstImage, today, timeleft);
                break;
            case 1:
                renderRewardUnavailable(mDayTwoRelative, mSecondDayTextComment,
                        mSecondImage, today, timeleft);
                break;
            case 2:
                renderRewardUnavailable(mDayThreeRelative, mThirdDayTextComment,
                        mThirdImage, today, timeleft);
                break;
            case 3:
                renderRewardUnavailable(mDayFourRelative, mFourthDayTextComment,
                        mFourthImage, today, timeleft);
                break;
            case 4:
                renderRewardUnavailable(mDayFifthRelative, mFifthDayTextComment,
                        mFifthImage, today, timeleft);
                break;
        }
    }

    /**
     * Keyed by layout view id rather than day index, because the value comes from the view tapped
     * in onClick.
     */
    private void setRewardPending(int layoutId) {
        switch (layoutId) {
            case R.id.day_one_relative:
                renderRewardPending(mDayOneRelative);
                break;
            case R.id.day_two_relative:
                renderRewardPending(mDayTwoRelative);
                break;
            case R.id.day_three_relative:
                renderRewardPending(mDayThreeRelative);
                break;
            case R.id.day_four_relative:
                renderRewardPending(mDayFourRelative);
                break;
            case R.id.day_five_relative:
                renderRewardPending(mDayFifthRelative);
                break;
        }
    }

    /**
     * Only the five row containers are toggled; their child views follow the parent's visibility.
     */
    private void toggleUIVisibility(int visible) {
        mDayOneRelative.setVisibility(visible);
        mDayTwoRelative.setVisibility(visible);
        mDayThreeRelative.setVisibility(visible);
        mDayFourRelative.setVisibility(visible);
        mDayFifthRelative.setVisibility(visible);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_rewards);
        // Paired with unregister in onDestroy, so events are delivered only between these two
        // calls.
        mEventBus.register(this);
        mPreferencesManager = PreferencesManager.getInstance(this);

        mDayOneRelative = (RelativeLayout) findViewById(R.id.day_one_relative);
        // All five rows share this activity as their click listener, and onClick tells them apart
        // by view id.
        mDayOneRelative.setOnClickListener(this);

        mDayTwoRelative = (RelativeLayout) findViewById(R.id.day_two_relative);
        mDayTwoRelative.setOnClickListener(this);

        mDayThreeRelative = (RelativeLayout) findViewById(R.id.day_three_relative);
        mDayThreeRelative.setOnClickListener(this);

        mDayFourRelative = (RelativeLayout) findViewById(R.id.day_four_relative);
        mDayFourRelative.setOnClickListener(this);

        mDayFifthRelative = (RelativeLayout) findViewById(R.id.day_five_relative);
        mDayFifthRelative.setOnClickListener(this);

        mFirstDayText = (TextView) findViewById(R.id.first_day_reward_text);
        mSecondDayText = (TextView) findViewById(R.id.second_day_reward_text);
        mThirdDayText = (TextView) findViewById(R.id.third_day_reward_text);
        mFourthDayText = (TextView) findViewById(R.id.fourth_day_reward_text);
        mFifthDayText = (TextView) findViewById(R.id.fifth_day_reward_text);

        mFirstDayTextComment = (TextView) findViewById(R.id.first_day_comment_text);
        mSecondDayTextComment = (TextView) findViewById(R.id.second_day_comment_text);
        mThirdDayTextComment = (TextView) findViewById(R.id.third_day_comment_text);
        mFourthDayTextComment = (TextView) findViewById(R.id.fourth_day_comment_text);
        mFifthDayTextComment = (TextView) findViewById(R.id.fifth_day_comment_text);

        mFirstImage = (ImageView) findViewById(R.id.day_one_left_img);
        mSecondImage = (ImageView) findViewById(R.id.day_two_left_img);
        mThirdImage = (ImageView) findViewById(R.id.day_three_left_img);
        mFourthImage = (ImageView) findViewById(R.id.day_four_left_img);
        mFifthImage = (ImageView) findViewById(R.id.day_five_left_img);

        // Hide the daily rewards until they are loaded.
        toggleUIVisibility(View.INVISIBLE);

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_earn_credits_daily_rewards);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Colouring the status bar needs the Lollipop window API, so older devices keep the
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.topitup_status_bar_red));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the bus from delivering events to this destroyed activity and its released views.
        mEventBus.unregister(this);
    }

    /**
     * The dialog is shown before the id is stored, so an exception in showDialog leaves no id
     * recorded. An exception from postDailyRewards is only printed, while the dialog and the
     * stored id remain in place.
     */
    @Override
    public void onClick(View v) {
        try {
            showDialog("DailyRewardSubmittedDialogFragment");
            mClickedRewardLayoutId = v.getId();
            mService.postDailyRewards();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceInitiated() {
        try {
            mService.getDailyRewards();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If a fragment with this tag already exists, only its removal is committed and no new dialog
     * is created. Unknown tags create nothing.
     */
    private void showDialog(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
            // With a null back-stack name, pressing back can undo this removal.
            ft.addToBackStack(null);
            ft.commit();
        } else {
            DialogFragment dialogFragment = null;
            switch (tag) {
                case "DailyRewardSubmittedDialogFragment":
                    dialogFragment = new DailyRewardSubmittedDialogFragment();
                    break;
                case "DailyRewardsNotificationEnableDialogFragment":
                    dialogFragment = new DailyRewardsNotificationEnableDialogFragment();
                    break;
            }
            if (dialogFragment != null) {
                // show adds the dialog under the tag and commits the transaction, so a later
                // findFragmentByTag with the same tag finds it.
                dialogFragment.show(ft, tag);
            }
        }
    }

    /**
     * The stored row is marked pending whichever dialog class confirmed, and the id is reset so it
     * is applied only once. In the throttle below, notifications off, times shown at 4 and a last
     * prompt three days ago shows the prompt. A count of 5, or a last prompt one day ago, finishes
     * the activity instead.
     */
    @Override
    public void onDialogPositiveButtonPressed(Class c) {
        // This is the case if user clicked on a Relative Layout of the Daily Rewards Screen
        if (mClickedRewardLayoutId != -1) {
            setRewardPending(mClickedRewardLayoutId);
            mClickedRewardLayoutId = -1;
        }

        if (c.equals(DailyRewardSubmittedDialogFragment.class)) {
            // Prompt the user to enable Daily Rewards notifications, at most 5 times and at least two days apart.
            if (!mPreferencesManager.isDailyRewardsNotificationEnabled()
                    && mPreferencesManager.getDailyRewardsNotificationTimesShown() < 5
                    && (System.currentTimeMillis() - mPreferencesManager
                    .getDailyRewardsNotificationLastTimestamp()
                    > TimeUnit.DAYS.toMillis(2))) {
                showDialog("DailyRewardsNotificationEnableDialogFragment");
                // The timestamp is also set when the prompt is shown, so the two-day gap counts
                // from showing as well as from declining.
                mPreferencesManager.setDailyRewardsNotificatioLastTimestamp(System.currentTimeMillis());
            } else finish();

        } else if (c.equals(DailyRewardsNotificationEnableDialogFragment.class)) {
            // Launch settings activity with full enabling of Daily Rewards.
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(ACTIVATE_REWARD, true);
            startActivity(intent);
        }
    }

    /**
     * Only the notification prompt is handled. A negative press on the submitted dialog does
     * nothing, which leaves mClickedRewardLayoutId set, so the next positive press still marks
     * that row pending.
     */
    @Override
    public void onDialogNegativeButtonPressed(Class c) {
        if (c.equals(DailyRewardsNotificationEnableDialogFragment.class)) {
            // After the user declines, the notification prompt is shown again no sooner than two days later.
            int timesShown = mPreferencesManager.getDailyRewardsNotificationTimesShown();
            // The prefix increment stores the old count plus one, for example 2 becomes 3. After
            // the fifth decline the count reaches 5, and the less-than-5 check in the positive
            // handler stops further prompts.
            mPreferencesManager.setDailyRewardsNotificationTimesShown(++timesShown);
            mPreferencesManager.setDailyRewardsNotificatioLastTimestamp(System.currentTimeMillis());
        }
    }
}
