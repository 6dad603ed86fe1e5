/*
 * Keeps a process-wide record of entitlements derived from purchase lists: a yearly flag with its
 * purchase time, and a forever flag. Its listener is handed to the billing manager, and each setup
 * result or purchase update passes through it. The flags are recomputed from each list, then a
 * local broadcast tells other components to re-read them. The instance is created lazily on first
 * getInstance.
 */
package com.talsaVik;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.talsaVik.skulist.row.ForeverDelegate;
import com.quameto.android.solitaires.CardGameApplication;

import java.util.List;

public class BillingStateController {
    private static BillingStateController billingStateController;

    /**
     * Both flags reflect only the most recent purchase list delivered to the listener.
     */
    private boolean mYearly, mForever;

    private final UpdateListener mUpdateListener;

    /**
     * Holds the purchase time of the last yearly purchase in a list. It is not reset with the
     * flags, so it keeps its old value after a list without a yearly purchase.
     */
    private long purchaseTime;

    public static BillingStateController getInstance() {
        if (billingStateController == null) {
            billingStateController = new BillingStateController();
        }
        return billingStateController;
    }

    private BillingStateController() {
        mUpdateListener = new UpdateListener();
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isForeverPurchased() {
        return mForever;
    }

    public boolean isYearlySubscribed() {
        return mYearly;
    }

    public long getSubscriptionTime() {
        return purchaseTime;
    }

    /**
     * Being a non-static inner class, it writes the controller's fields directly. The private
     * constructor means only the controller creates it.
     */
    class UpdateListener implements BillingManager.BillingUpdatesListener {
        private UpdateListener() {}

        @Override
        public void onBillingClientSetupFinished(int responseCode) {
            broadcastBillingManagerSetupFinished(responseCode);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Flags start cleared, so an empty list leaves both false.
            mYearly = false;
            mForever = false;

            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is matched.
                String sku = purchase.getSkus().get(0);
                if ("remove.ads.year".equals(sku)) {
                    Log.d("MainViewController", "You are Yearly subscribed! Congratulations!!!");
                    purchaseTime = purchase.getPurchaseTime();
                    mYearly = true;
                } else if (ForeverDelegate.SKU_ID.equals(sku)) {
                    Log.d("MainViewController", "You are Premium! Congratulations!!!");
                    mForever = true;
                }
            }

            // Sent after every update, even when neither flag changed.
            broadcastPurchasesUpdated();
        }
    }

    private void broadcastBillingManagerSetupFinished(final int resultCode) {
        Intent intent = new Intent("com.quameto.solitaire.billing.setup.finished");
        // Receivers read the billing response code from the "result_code" extra to tell whether
        // setup succeeded.
        intent.putExtra("result_code", resultCode);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void broadcastPurchasesUpdated() {
        CardGameApplication.getLbm().sendBroadcast(new Intent("com.quameto.solitaire.billing.purchases.updated"));
    }
}
