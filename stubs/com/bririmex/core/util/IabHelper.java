// Stand-in for the in-app billing helper, whose store this build cannot reach. Setup succeeds and
// the store answers unpaid: the inventory holds no purchase and a purchase flow ends cancelled.
// Only a test's own call to approvePurchasesForTest(true) makes the store sell; what it sells is
// owned from then on, for every helper in this process, as a store account would keep it.
package com.bririmex.core.util;

import android.app.Activity;
import android.content.Intent;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static boolean s_approve = false;
    private static Inventory s_owned = new Inventory();

    /** For tests only: true lets the store sell; false also forgets what it sold */
    public static synchronized void approvePurchasesForTest(boolean approve) {
        s_approve = approve;
        if (!approve)
            s_owned = new Inventory();
    }

    public IabHelper(Activity activity, String publicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory owned;
        synchronized (IabHelper.class) {
            owned = s_owned;
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), owned);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (s_approve) {
                purchase = new Purchase(sku, extraData);
                s_owned.addPurchase(purchase);
            }
        }
        final IabResult result = purchase == null
                ? new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No store: nothing was bought.")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        final Purchase info = purchase;
        // The store's answer comes back on the UI thread, as an activity result would
        act.runOnUiThread(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, info);
            }
        });
    }

    /** The flow never leaves the app, so no activity result is the store's */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
