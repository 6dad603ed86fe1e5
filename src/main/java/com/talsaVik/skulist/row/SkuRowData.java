/*
 * Wraps one shop list entry: either a purchasable item backed by SkuDetails with a row type and
 * billing type, or a header made from a title alone; the getters fall back to that title or to
 * empty strings when there are no details.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.SkuDetails;

public class SkuRowData {

    private String title;

    private SkuDetails details;
    private String billingType;
    private final int type;

    public SkuRowData(SkuDetails details , int type, String billingType) {
        this.details = details;
        this.billingType = billingType;
        this.type = type;
    }

    public SkuRowData(String title) {
        this.title = title;
        // Header rows always get row type 0.
        this.type = 0;
    }

    public String getSku() {
        return details == null ? "" : details.getSku();
    }

    public SkuDetails getSkuDetails() {
        return details;
    }

    public String getTitle() {
        return details == null ? title : details.getTitle();
    }

    public String getPrice() {
        return details == null ? "" : details.getPrice();
    }

    public String getDescription() {
        return  details == null ? "" :details.getDescription();
    }

    public int getRowType() {
        return type;
    }
}
