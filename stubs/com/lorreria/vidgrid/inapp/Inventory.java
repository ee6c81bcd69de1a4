/*
 * Stands in for Google Play in-app billing: the purchases the store reports as owned.
 */
package com.lorreria.vidgrid.inapp;

public class Inventory {

    /**
     * Null when the user owns nothing.
     */
    private final Purchase purchase;

    Inventory(Purchase purchase) {
        this.purchase = purchase;
    }

    public Purchase getPurchase(String sku) {
        return (purchase != null && purchase.getSku().equals(sku)) ? purchase : null;
    }
}
