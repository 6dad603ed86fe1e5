package com.talsaVik;

/**
 * What the shop rows need from the screen that hosts them.
 */
public interface BillingProvider {
    BillingManager getBillingManager();

    boolean isForeverPurchased();

    boolean isYearlySubscribed();

    /**
     * Time of the yearly subscription purchase, epoch ms.
     */
    long getSubscriptionTime();
}
