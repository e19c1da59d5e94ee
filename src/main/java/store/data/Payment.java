/*
 * Steps of the store purchase flow that child fragments report to their parent through
 * onPaymentStepChanged.
 */
package store.data;

public enum Payment {
    PAYMENT_METHOD_SELECTION,
    PRODUCT_SELECTION,
    PAYMENT,
    CONFIRMATION
}
