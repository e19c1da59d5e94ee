/*
 * Mutable event payload holding a credits count, a bitcoin count and a free-form status string.
 * The two constants are the status values a sender can set to report the outcome of a redeem
 * transaction.
 */
package mobile.app.topitup.Events;

public class CreditsUpdatedEvent {
    private int mCredits;
    private int mBitcoin;
    private String mStatus;

    public static final String SUCEESS_REDEEM_TRANSACTION = "successRedeemTransaction";
    public static final String FAILURE_REDEEM_TRANSACTION = "failureRedeemTransaction";


    public int getCredits() {
        return mCredits;
    }

    public void setCredits(int credits) {
        this.mCredits = credits;

    }

    public int getBitcoin() {
        return mBitcoin;
    }

    public void setBitcoin(int bitcoin) {
        this.mBitcoin = bitcoin;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }
}
