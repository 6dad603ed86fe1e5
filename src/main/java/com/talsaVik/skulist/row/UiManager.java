package com.talsaVik.skulist.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsaVik.BillingProvider;
import com.talsaVik.skulist.SkusAdapter;
import com.quameto.android.solitaire.queenie.R;

/**
 * Creates and binds the shop rows and passes button clicks to the delegate of the row's SKU.
 */
public class UiManager implements RowViewHolder.OnButtonClickListener {

    private final SkusAdapter mAdapter;
    private final UiDelegatesFactory mDelegatesFactory;

    public UiManager(SkusAdapter adapter, BillingProvider billingProvider) {
        mAdapter = adapter;
        mDelegatesFactory = new UiDelegatesFactory(billingProvider);
    }

    public UiDelegatesFactory getDelegatesFactory() {
        return mDelegatesFactory;
    }

    /**
     * Row type 0 is a header, which holds only a title.
     */
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.sku_details_row_header : R.layout.sku_details_row;
        View item = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new RowViewHolder(item, this);
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.title.setText(data.getTitle());
        if (data.getRowType() != 0) {
            mDelegatesFactory.onBindViewHolder(data, holder);
        }
    }

    @Override
    public void onButtonClicked(int position) {
        // the row is no longer bound
        if (position == RecyclerView.NO_POSITION) return;
        mDelegatesFactory.onButtonClicked(mAdapter.getData(position).getSkuDetails());
    }
}
