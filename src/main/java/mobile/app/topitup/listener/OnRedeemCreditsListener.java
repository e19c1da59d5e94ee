package mobile.app.topitup.listener;

/**
 * Implemented by the activity that hosts the redeem screen.
 */
public interface OnRedeemCreditsListener {
    void onRedeemEntered();

    void onRedeemSubmitted(int credits, String walletAddress);

    void onRedeemTransactionHistory();
}
