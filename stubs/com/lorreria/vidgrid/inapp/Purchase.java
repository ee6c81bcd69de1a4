/*
 * Stands in for Google Play in-app billing: one purchase of an item as the store records it.
 */
package com.lorreria.vidgrid.inapp;

public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
