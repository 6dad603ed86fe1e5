/*
 * Draws and handles the shop row for the one-time in-app item. After the shared binding, it shows
 * the row as owned once the item is bought. It disables the button while either this item or the
 * yearly subscription is held, and it answers a repeat purchase with a toast.
 */
package com.talsaVik.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingConstants;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.queenie.R;

public class ForeverDelegate extends UiManagingDelegate {

    public static final String SKU_ID = BillingConstants.SKU_FOREVER;

    public ForeverDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);

        if (mBillingProvider.isForeverPurchased()) {
            holder.button.setText(R.string.button_own);
        }

        // Either purchase disables the button, so a subscriber cannot also buy the one-time item
        // from this row.
        holder.button.setEnabled(!mBillingProvider.isForeverPurchased() && !mBillingProvider.isYearlySubscribed());
        holder.skuIcon.setImageResource(R.drawable.ic_shop_premuim);
    }

    @Override
    public void onButtonClicked(SkuDetails data) {
        if (data != null && mBillingProvider.isForeverPurchased()) {
            showAlreadyPurchasedToast();
            return;
        }
        
        super.onButtonClicked(data);
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
