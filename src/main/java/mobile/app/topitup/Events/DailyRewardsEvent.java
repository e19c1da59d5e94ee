/*
 * Event pairing a status string with a list of daily rewards. The constructor keeps the given list
 * reference without copying it, and the getters return that same list. The three constants are the
 * statuses DailyRewardsActivity switches on.
 */
package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.DailyReward;

public class DailyRewardsEvent {
    public final static String DAILY_REWARDS_POSTED = "DailyRewardsPosted";
    public final static String DAILY_REWARDS_FETCH_SUCCEEDED = "DailyRewardsFetchSucceded";
    public final static String DAILY_REWARDS_FETCH_FAILED = "DailyRewardsFetchFailed";

    private String mStatus;
    private ArrayList<DailyReward> mRewards;

    public DailyRewardsEvent(String status, ArrayList<DailyReward> rewards) {
        mStatus = status;
        mRewards = rewards;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<DailyReward> getmRewards() {
        return mRewards;
    }

}
