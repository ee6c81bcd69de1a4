/*
 * Wraps IabHelper to learn whether the premium upgrade is owned and to buy it, reporting the
 * outcome through Listener.onPremiumResult. startSetup begins billing setup; on success the setup
 * listener sets isSetup and queries the inventory, whose result reports whether the premium SKU is
 * owned. startUpgradeFlow launches a purchase only after setup succeeded and while no other
 * purchase is running, and its result goes to the same listener. The hosting activity must pass
 * its activity results to handleActivityResult so IabHelper can finish a purchase started with
 * REQUEST_IAB. Errors are logged and shown as toasts.
 */
package com.lorreria.vidgrid.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorreria.vidgridfree.R;

public class VGIabHelper {

    public static final String SKU_PREMIUM = "com.lorreria.vidgridfree.awesome";

    /**
     * Request code given to launchPurchaseFlow; the purchase result returns to the activity under
     * it.
     */
    public static final int REQUEST_IAB = 1001;

    private static final String LOG_TAG = VGIabHelper.class.getSimpleName();

    private Activity activity;

    /**
     * The application context, used for toasts so messages need no live activity.
     */
    private Context context;

    private Listener appListener;

    private IabHelper helper;

    /**
     * Set only after a successful setup; while false the upgrade flow shows a billing-problem
     * dialog instead.
     */
    private boolean isSetup;

    /**
     * Blocks a second purchase flow while one is open; cleared when the purchase callback runs.
     */
    private boolean flowRunning;

    public VGIabHelper(Application application, Listener appListner) {
        this.context = application;
        this.appListener = appListner;
        // IabHelper is built here, but billing does nothing until startSetup is called.
        String base64EncodedPublicKey = context.getString(R.string.inapp_public_key);
        helper = new IabHelper(application, base64EncodedPublicKey);
    }

    /**
     * Returns whatever IabHelper reports about handling this result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    public void startSetup() {
        Log.d(LOG_TAG, "Starting setup.");
        helper.startSetup(setupListener);
    }

    public void startUpgradeFlow(Activity act) {
        // With a null activity neither branch runs and the call does nothing.
        if (!isSetup && act != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.alert_billing_problems);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        } else if (act != null && !flowRunning) {
            flowRunning = true;
            helper.launchPurchaseFlow(act, SKU_PREMIUM, REQUEST_IAB,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                            // Cleared before any checks, so success and failure alike allow a new
                            // attempt.
                            flowRunning = false;

                            if (result.isFailure()) {
                                // -1005: purchase cancelled by the user
                                if(result.getResponse() != -1005)
                                    complain("Error purchasing: " + result);
                                return;
                            }
                            if (!verifyDeveloperPayload(purchase)) {
                                complain("Error purchasing. VerifyDeveloperPayload failed.");
                                return;
                            }

                            Log.d(LOG_TAG, "Purchase successful.");
                            boolean isPremium = false;
                            // Only the premium SKU yields true; any other bought SKU reports false
                            // to the listener.
                            if (purchase.getSku().equals(SKU_PREMIUM)) {
                                Log.d(LOG_TAG, "Purchase is premium upgrade.");
                                isPremium = true;
                            }
                            appListener.onPremiumResult(isPremium);
                        }
                    });
        }
    }


    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Log.d(LOG_TAG, "Setup finished.");

            // On failure isSetup stays false and no inventory query runs.
            if (!result.isSuccess()) {
                complain("Problem setting up in-app billing: " + result);
                return;
            }
            isSetup = true;

            // IAB is fully set up. Now, let's get an inventory of stuff we own.
            Log.d(LOG_TAG, "Setup successful. Querying inventory.");
            helper.queryInventoryAsync(inventoryListener);
        }
    };

    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(LOG_TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(LOG_TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inv.getPurchase(SKU_PREMIUM);
            // Since verifyDeveloperPayload returns true, owning a premium purchase in the
            // inventory is enough.
            boolean isPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            Log.d(LOG_TAG, "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
            appListener.onPremiumResult(isPremium);
            Log.d(LOG_TAG, "Initial inventory query finished");
        }
    };

    /**
     * Every error both goes to the log and is shown to the user as a long toast.
     */
    private void complain(String message) {
        Log.e(LOG_TAG, message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the developer payload of a purchase; every purchase is accepted.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return true;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public interface Listener {
        void onPremiumResult(boolean isPremium);
    }
}
