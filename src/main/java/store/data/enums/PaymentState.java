/*
 * Three states a payment step can be in: passed, active or next.
 */
package store.data.enums;

public enum PaymentState {
    PASSED,
    ACTIVE,
    NEXT
}
