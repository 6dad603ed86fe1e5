/*
 * Base for per-SKU row behaviour: binding shows the description, labels and enables the button
 * with the price, and a click starts the purchase flow; subclasses call these first, then adjust.
 */
package com.talsaVik.skulist.row;

import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.android.solitaires.CardGameApplication;

abstract class UiManagingDelegate {

    final BillingProvider mBillingProvider;

    UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.description.setText(data.getDescription());
        holder.button.setText(data.getPrice());
        holder.button.setEnabled(true);
    }

    public void onButtonClicked(SkuDetails details) {
        mBillingProvider.getBillingManager().launchBillingFlow(details);
    }

    public abstract String getType();

    /**
     * The application context lets the toast show without an activity reference.
     */
    void showAlreadyPurchasedToast() {
        Toast.makeText(CardGameApplication.getAppContext(), R.string.alert_already_purchased,
                Toast.LENGTH_SHORT).show();
    }

}
