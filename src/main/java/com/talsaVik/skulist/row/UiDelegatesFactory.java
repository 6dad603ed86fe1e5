/*
 * Maps each product SKU to the delegate that draws and handles its row, so callers can ask for the
 * SKUs of one billing type and forward binds and clicks by SKU.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UiDelegatesFactory {

    private final Map<String, UiManagingDelegate> uiDelegates = new HashMap<>();

    public UiDelegatesFactory(BillingProvider billingProvider) {
        uiDelegates.put("remove.ads.year", new YearlyDelegate(billingProvider));
        uiDelegates.put(ForeverDelegate.SKU_ID, new ForeverDelegate(billingProvider));
    }

    /**
     * The order follows HashMap iteration and is not fixed; with the two delegates registered
     * here, asking for the subscription type yields only the yearly SKU.
     */
    public final List<String> getSkuList(String type) {
        List<String> skus = new ArrayList<>();
        for (String sku : uiDelegates.keySet()) {
            if (uiDelegates.get(sku).getType().equals(type)) {
                skus.add(sku);
            }
        }
        return skus;
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        uiDelegates.get(data.getSku()).onBindViewHolder(data, holder);
    }

    public void onButtonClicked(SkuDetails data) {
        uiDelegates.get(data.getSku()).onButtonClicked(data);
    }
}
