/*
 * Single callback that PaymentSelectionFragment expects its parent fragment to implement.
 */
package store.listener;

public interface BillingAuthListener {

    public void onInvalidTokenSent();
}
