package com.talsaVik;

public final class BillingConstants {
    /**
     * In-app product id of the one-time "remove ads" purchase; the yearly subscription is
     * "remove.ads.year".
     */
    public static final String SKU_FOREVER = "remove.ads.forever";
}
