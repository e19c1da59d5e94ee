/*
 * Stand-in for Play in-app billing (billing service): what the user owns. The billing stand-in
 * answers unpaid, so nothing is ever owned.
 */
package vending;

public class Inventory {

    Inventory() {
    }

    /** Returns the owned purchase of this sku; nothing is owned here, so always null. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
