package com.bririmex.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bririmex.core.util.IabHelper;
import com.bririmex.core.util.IabResult;
import com.bririmex.core.util.Inventory;
import com.bririmex.core.util.Purchase;

/**
 * ASPaymentManager class is an in-app billing implementation helper for Google Play.
 *
 * For purchase of implementation helper need to add to code location callback onActivityResult (to ASCore class)
 */
public class ASPaymentManager {

    // Debug tag, for logging
    static final String TAG = "PaymentManager";

    // SKU for our product: the premium upgrade (payed feature)
    static String SKU_PREMIUM = "autoset";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    static Activity m_activity = null;
    static ASCore   m_core = null;

    // The helper object
    IabHelper mHelper;

    // Does the user have the premium upgrade?
    boolean mIsPremium = false;

    // Set once the billing setup has succeeded
    public boolean PRO_AVAILABLE = false;

    // Is wait purchase process
    boolean m_waiting = false;

    // Payload
    String payload = "";

    /**
     * Setups of in-app billing implementation and starts
     * the Google Play background setup process.
     *
     * @param core
     */
    @SuppressLint("DefaultLocale")
	public void init(ASCore core, String publicKey) {
        m_core = core;
        m_activity = core.context();
        // SKU for our product: the premium upgrade (payed feature)
        SKU_PREMIUM = m_activity.getPackageName() + ".pro";
        SKU_PREMIUM = SKU_PREMIUM.toLowerCase();
        payload = SKU_PREMIUM + "$1989F5569$";

        ASCore.logD(TAG, "Starting setup");
        loadData();

        ASCore.logD(TAG, "Creating IAB helper");
        mHelper = new IabHelper(m_activity, publicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                ASCore.logD(TAG, "Setup finished");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    ASCore.logE(TAG, "Error while setting up in-app billing: " + result);
                    return;
                }

				if (!PRO_AVAILABLE) {
					ASCore.logD(TAG, "Setup successful. Querying inventory.");
					PRO_AVAILABLE = true;
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (Exception e) {
					}
				}
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            ASCore.logD(TAG, "Query inventory finished");
            if (result.isFailure()) {
                // handle error here
                ASCore.logE(TAG, "Error while to quering inventory: " + result);
                setWaitScreen(false);
            }
            else {
                // does the user have the premium upgrade?
                ASCore.logD(TAG, "Query inventory was successful");
                Purchase pr = inventory.getPurchase(SKU_PREMIUM);
                mIsPremium = ((pr != null) && verifyDeveloperPayload(pr));
                ASCore.logD(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
                updateUi();
                setWaitScreen(false);
                ASCore.logD(TAG, "Initial inventory query finished. Enabling main app.");
            }
        }
    };

    //  Verifies the developer payload of a purchase.
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Here need any checks payload (payload generated)
        return payload.contains(this.payload);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            ASCore.logD(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                if (result.getResponse() == 7) //Item already purchased
                {
                    ASCore.logD(TAG, "Already purchased item");
                    // Confirm ownership through the signed inventory before granting premium
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (Exception e) {
                        ASCore.logE(TAG, "Error while to quering inventory: " + e.getMessage());
                        setWaitScreen(false);
                    }
                }
                else
                {
                    setWaitScreen(false);
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            ASCore.logD(TAG, "Purchase successful");
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // Premium upgrade purchased
                ASCore.logD(TAG, "Purchase is premium upgrade. Congratulating user.");
                alert("Thank you for upgrading to premium!");
                mIsPremium = true;
                updateUi();
                setWaitScreen(false);
            }
        }
    };

    /**
     * Shows dialog to purchase "premium upgrade" item.
     */
    public void getPro() {
        if (!m_waiting)
        {
            setWaitScreen(true);
            // launch the managed upgrade flow
            ASCore.logD(TAG, "Upgrade button clicked. Launching purchase flow for upgrade.");
            mHelper.launchPurchaseFlow(m_activity, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
        }
    }

    /**
     * Passes an activity result on to the billing helper.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return true if the billing helper handled the result
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        ASCore.logD(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        boolean handled = false;
        // Pass on the activity result to the helper for handling
        try {
            handled = mHelper.handleActivityResult(requestCode, resultCode, data);
            if (handled) {
                ASCore.logD(TAG, "onActivityResult handled by IABUtil.");
            }
        } catch (Exception e) {
            ASCore.logE(TAG, "onActivityResult error :" + e.getMessage());
        }
        return handled;
    }

    /**
     * Must be called when owner activity get onDestroy event
     */
    public void onDestroy() {

        ASCore.logD(TAG, "Destroying helper");
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Save data (isPro state) and send message to update UI data
     */
    public void updateUi() {
        saveData();
        if (m_core != null)
        {
        	m_core.updatePro();
        }
    }

    /**
     * Returns status: is user pro or not
     *
     * @return
     */
    public boolean isPro()
    {
        return mIsPremium;
    }

    void setWaitScreen(boolean set) {
        m_waiting = set;
    }
    /////////////////////////////////////////////////////
    // Help functions
    /////////////////////////////////////////////////////

    void complain(String message) {
        ASCore.logE(TAG, "Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(m_activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        ASCore.logD(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    void saveData() {

        /*
         * WARNING: on a real application, we recommend you save data in a secure way to
         * prevent tampering. For simplicity in this sample, we simply store the data using a
         * SharedPreferences.
         */

        SharedPreferences.Editor spe = m_activity.getPreferences(m_activity.MODE_PRIVATE).edit();
        if (mIsPremium) {
            spe.putInt("isPremium", 1);
        }
        else {
            spe.putInt("isPremium", 0);
        }
        spe.commit();
        ASCore.logD(TAG, "Saved data: is premium = " + String.valueOf(mIsPremium));

        spe = m_activity.getPreferences(m_activity.MODE_PRIVATE).edit();
        if (mIsPremium) spe.putInt("useASBugReport", 1);
        spe.commit();
    }

    void loadData() {
        SharedPreferences sp = m_activity.getPreferences(m_activity.MODE_PRIVATE);
        mIsPremium = (sp.getInt("isPremium", 0) == 1);
        ASCore.logD(TAG, "Loaded data: is premium = " + String.valueOf(mIsPremium));
    }
}
