package com.talsaVik.skulist;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of the shop list: the header gap above each header row, the row gap between rows.
 */
public class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {

    private final SkusAdapter mAdapter;
    private final int mHeaderGap;
    private final int mRowGap;

    public CardsWithHeadersDecoration(SkusAdapter adapter, int headerGap, int rowGap) {
        mAdapter = adapter;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position.
        if (position == RecyclerView.NO_POSITION) return;

        if (mAdapter.getData(position).getRowType() == 0) {
            outRect.top = mHeaderGap;
        } else if (position > 0) {
            outRect.top = mRowGap;
        }
    }
}
