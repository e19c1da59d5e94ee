/*
 * Stand-in for Play in-app billing (billing service): one purchase, as the purchase data JSON and
 * its signature that the app sends to its server for verification.
 */
package vending;

public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
