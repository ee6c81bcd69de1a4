/*
 * Stands in for Google Play in-app billing (the IabHelper that talks to the store's billing
 * service). The store is not rebuilt: setup succeeds, the inventory holds no purchase and a purchase
 * flow ends unpaid. Only tests can hand the store a purchase, through storePurchase.
 */
package com.lorreria.vidgrid.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The purchase the store holds for this user. No app code sets it, so the user owns nothing;
     * only tests set it to make the user paid.
     */
    static Purchase storePurchase;

    /**
     * Setup and inventory answers arrive later on the main thread, as the store's would.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The key would verify the store's signatures; with no store there is nothing to verify.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(storePurchase);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * No store dialog can take payment, so the flow ends at once as billing unavailable, unless a
     * test made the store hold the purchase of this sku.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (storePurchase != null && storePurchase.getSku().equals(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), storePurchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Unable to buy item"), null);
        }
    }

    /**
     * The purchase flow starts no store activity, so no result is ever one of its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
