package mobile.app.topitup.data.model;

/**
 * One daily reward. mAvailableAt is -1 for every reward but the next one to claim.
 */
public class DailyReward {
    public String mCredits;
    public boolean mConsumed;
    public long mAvailableAt;
}
