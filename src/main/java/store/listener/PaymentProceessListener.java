/*
 * Callbacks that child store fragments call on their parent to report the chosen method, the
 * chosen product, the current step and completion.
 */
package store.listener;

import store.data.Payment;
import store.data.Product;

public interface PaymentProceessListener {

    public void onPaymentMehodSelected(String paymentMethod);

    public void onProductSelected(Product product);

    public void onPaymentStepChanged(Payment paymentState);

    public void onPaymentProcessHasCompleted();


}
