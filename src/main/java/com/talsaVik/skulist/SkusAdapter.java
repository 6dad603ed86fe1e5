/*
 * Holds the shop's row list and hands each row's creation and binding to the UiManager, keyed by
 * row type. The UiManager must be set before any row is shown, and updateData swaps in a whole new
 * list.
 */
package com.talsaVik.skulist;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talsaVik.skulist.row.RowViewHolder;
import com.talsaVik.skulist.row.SkuRowData;
import com.talsaVik.skulist.row.UiManager;

import java.util.List;

/**
 * Adapter for the shop list. Creating and binding rows is left to the UiManager.
 */
public class SkusAdapter extends RecyclerView.Adapter<RowViewHolder> {

    private UiManager mUiManager;
    private List<SkuRowData> mListData;

    void setUiManager(UiManager uiManager) {
        mUiManager = uiManager;
    }

    void updateData(List<SkuRowData> data) {
        mListData = data;
        // Every row is rebound, with no per-item change tracking.
        notifyDataSetChanged();
    }

    /**
     * The row type: 0 for a header, otherwise a product.
     */
    @Override
    public int getItemViewType(int position) {
        return mListData.get(position).getRowType();
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return mUiManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        mUiManager.onBindViewHolder(getData(position), holder);
    }

    @Override
    public int getItemCount() {
        // Until updateData gives a list, the count is zero, so the RecyclerView asks for no rows
        // and the null list is never read.
        return mListData == null ? 0 : mListData.size();
    }

    public SkuRowData getData(int position) {
        return mListData.get(position);
    }
}
