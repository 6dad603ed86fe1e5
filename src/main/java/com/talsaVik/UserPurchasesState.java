/*
 * Tracks one app-wide answer to whether the player owns a purchase, by merging the billing
 * controller's live flags with a flag kept in app preferences. A purchases-updated local broadcast
 * re-reads both and resolves the state. Purchase-history replies from the BillingManager created
 * in the constructor arrive through onHistoricalDataUpdated and can lower the state.
 * getPurchasesState returns the state, reports it to Firebase Analytics when allowed, and saves a
 * running bit mask of problem states.
 */
package com.talsaVik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quameto.android.solitaires.CardGameApplication;
import com.quameto.android.solitaires.D;

public class UserPurchasesState implements BillingManager.HistoricalInfoUpdateListetner {

    private final String TAG = "Purchases";

    /**
     * These are type codes for resolvePurchasedState; 3 is also the state value used when no
     * purchase is remembered.
     */
    private final int AFTER_LOCAL_PURCHASE_STATE = 2;
    private final int AFTER_HISTORY_PURCHASE_STATE = 3;

    /**
     * Holds 0 when a purchase is confirmed, 2 when one is remembered but not seen locally, 1 when
     * it is remembered and unconfirmed and a history reply then arrives, and 3 when nothing is
     * remembered; -1 never survives the constructor.
     */
    private int currentState = -1;
    /**
     * Holds the state implied by the stored flag alone, always 0 or 3, so later steps can tell a
     * remembered purchase from a live one.
     */
    private int currentStateByPrefs = -1;

    private boolean isForeverPurchased = false;
    private boolean isYearlySubscribed = false;

    private static UserPurchasesState _userPurchasesState = null;

    private final BillingStateController billingStateController = BillingStateController.getInstance();

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Creates the instance lazily; that first call also registers the receiver and starts a
     * BillingManager.
     */
    public static UserPurchasesState getInstance() {
        if (_userPurchasesState == null)
            _userPurchasesState = new UserPurchasesState();
        return _userPurchasesState;
    }

    private UserPurchasesState() {
        BroadcastReceiver purchasesUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isForeverPurchased = billingStateController.isForeverPurchased();
                isYearlySubscribed = billingStateController.isYearlySubscribed();
                restoreStateFromPrefs();
                resolvePurchasedState(AFTER_LOCAL_PURCHASE_STATE, null);
            }
        };
        LocalBroadcastManager lbm = CardGameApplication.getLbm();
        lbm.registerReceiver(purchasesUpdated, new IntentFilter("com.quameto.solitaire.billing.purchases.updated"));

        restoreStateFromPrefs();

        new BillingManager(billingStateController.getUpdateListener(), this);
    }

    private void restoreStateFromPrefs() {
        currentState = currentStateByPrefs = -1;
        // A positive flag means a purchase was seen before and gives state 0; an absent or zero
        // flag gives 3.
        if (CardGameApplication.getAppPrefs().getInt("queeniesolExists", 0) > 0){
            currentState = currentStateByPrefs = 0;
        } else
        {
            currentState = currentStateByPrefs = AFTER_HISTORY_PURCHASE_STATE;
        }
    }

    private void resolvePurchasedState(int type, String sku) {
        switch (type){
            case AFTER_LOCAL_PURCHASE_STATE:
                // With the flag stored but neither product owned the state becomes 2, and with no
                // flag it becomes 3; owning either product gives 0 and stores the flag so the next
                // start also begins at 0.
                if (!isForeverPurchased && !isYearlySubscribed)
                {
                    if (currentStateByPrefs == 0)
                        currentState = 2;
                    else
                        currentState = AFTER_HISTORY_PURCHASE_STATE;
                } else
                {
                    currentState = 0;
                    //Remember that the user has purchased once
                    CardGameApplication.getAppPrefsEditor().putInt("queeniesolExists", 1).apply();
                }
                break;
            case AFTER_HISTORY_PURCHASE_STATE:
                // Only a remembered purchase that the live check did not confirm, such as state 2,
                // becomes 1; a confirmed 0 is kept.
                if (
                    (currentStateByPrefs == 0) &&
                    (currentState != 0)
                ) {
                    //Prefs say purchased, but the current state does not agree
                    currentState = 1;

                    if (BillingConstants.SKU_FOREVER.equals(sku))
                        isForeverPurchased = false;

                    if ("remove.ads.year".equals(sku))
                        isYearlySubscribed = false;
                }
                break;
            default:
                break;
        }
    }

    private void setAnalyticsUserProperty(String key, String value) {
        // Creates the analytics instance once, on first use, only when the restriction flag is off
        // and GOOGLE_GMS is set; otherwise every property call returns early.
        if (mFirebaseAnalytics == null && !D.GDPR_FIREBASE_RESTRICTION && D.GOOGLE_GMS) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(CardGameApplication.getAppContext());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }
        if (mFirebaseAnalytics == null) return;
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    public int getPurchasesState(){
        if (D.GDPR_FIREBASE_RESTRICTION || !D.GOOGLE_GMS)
            return currentState;

        setAnalyticsUserProperty("billing_library_version", "2.0");

        if (currentState == 3 && currentStateByPrefs == 3)
            return currentState;

        if (currentState == 0) {
            setAnalyticsUserProperty("purchase_active", String.valueOf(1));
            return currentState;
        }

        // Issues build up across calls: a stored 1 with a current 2 gives 3, which is reported and
        // saved.
        int issues = loadIssues() | currentState;

        setAnalyticsUserProperty("purchase_issues", String.valueOf(issues));
        storeIssues(issues);

        int state = currentState;
        // State 2 has bit 2 set, so it is reported as a fallback and returned as 0; state 1 is
        // returned unchanged.
        if ((state & 2) != 0) {
            setAnalyticsUserProperty("purchase_fallback", String.valueOf(state));
            setAnalyticsUserProperty("purchase_active", String.valueOf(1));
            state = 0;
        }

        return state;
    }

    private int loadIssues()
    {
        int issues = CardGameApplication.getAppPrefs().getInt("purchase_issues", 0);
        return issues;
    }

    private void storeIssues(int issues)
    {
        CardGameApplication.getAppPrefsEditor().putInt("purchase_issues", issues).apply();
    }

    @Override
    public void onHistoricalDataUpdated(String sku, boolean isEmpty) {
        resolvePurchasedState(AFTER_HISTORY_PURCHASE_STATE, sku);
    }

    /**
     * Removing the flag and re-reading it leaves both state fields at 3 until a live purchase is
     * seen.
     */
    public void removeLocalCache()
    {
        CardGameApplication.getAppPrefsEditor().remove("queeniesolExists").apply();
        restoreStateFromPrefs();
    }
}
