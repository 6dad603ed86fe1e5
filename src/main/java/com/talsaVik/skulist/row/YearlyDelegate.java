/*
 * Draws and handles the yearly subscription row. After the shared binding, it disables the button
 * while the subscription or the one-time item is held. An active subscription is shown as owned,
 * with a renewal date added to its description. A click with null details is ignored.
 */
package com.talsaVik.skulist.row;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingProvider;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.android.solitaires.CardGameApplication;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class YearlyDelegate extends UiManagingDelegate {

    public YearlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        holder.button.setEnabled(!mBillingProvider.isForeverPurchased() && !mBillingProvider.isYearlySubscribed());

        if (mBillingProvider.isYearlySubscribed()) {
            holder.button.setText(R.string.button_own);
            TextView description = holder.description;
            // This appends to the text the shared binding just set, so the super call must run
            // first; the result is the description, a newline, the renewal label, then the date.
            description.setText(String.format("%s\n%s %s",
                    description.getText(),
                    CardGameApplication.getAppContext().getString(R.string.shop_renewal),
                    endSubsDate(mBillingProvider.getSubscriptionTime())));
        }

        holder.skuIcon.setImageResource(R.drawable.ic_shop_subscription);
    }

    private String endSubsDate(long time) {
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(new Date(time));
        // This adds 365 days rather than one year, so a span that crosses 29 February ends one day
        // before the same date next year.
        endDate.add(Calendar.DATE, 365);
        return DateFormat
                .getDateInstance(DateFormat.MEDIUM,
                        Locale.getDefault())
                .format(endDate.getTime());
    }

    @Override
    public void onButtonClicked(SkuDetails data) {
        if (data == null) {
            return;
        }

        super.onButtonClicked(data);
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }
}
