/*
 * Holds one shop row's views, looked up once when the row is created, and reports button clicks to
 * the listener as the row's adapter position.
 */
package com.talsaVik.skulist.row;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mopub.mobileads.base.R;

public final class RowViewHolder extends RecyclerView.ViewHolder {

    final TextView title;
    final TextView description;
    final ImageView skuIcon;

    public final Button button;

    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }

    RowViewHolder(
            final View itemView,
            final OnButtonClickListener clickListener) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        description = itemView.findViewById(com.quameto.android.solitaire.queenie.R.id.description);
        skuIcon = itemView.findViewById(com.quameto.android.solitaire.queenie.R.id.sku_icon);
        button = itemView.findViewById(com.quameto.android.solitaire.queenie.R.id.state_button);

        if (button != null) {
            // The position is read at click time, not captured here, so it stays correct after
            // items move; it can be RecyclerView.NO_POSITION if the list changed and has not been
            // laid out again.
            button.setOnClickListener(view -> clickListener.onButtonClicked(getAdapterPosition()));
        }

    }
}
