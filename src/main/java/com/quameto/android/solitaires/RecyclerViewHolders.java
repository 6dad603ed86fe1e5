/*
 * Holds the views of one grid cell and forwards a click anywhere on the cell to the adapter's
 * onItemSelected with the cell's current position.
 */
package com.quameto.android.solitaires;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mopub.mobileads.base.R;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final TextView name;
    public final ImageView markImage, image;
    public final ProgressBar processingProgress;
    private final RecyclerViewAdapter listener;
    CardView containerView;

    public RecyclerViewHolders(View itemView, RecyclerViewAdapter listener) {
        super(itemView);
        this.listener = listener;

        itemView.setOnClickListener(this);
        image = itemView.findViewById(R.id.image);
        name = itemView.findViewById(com.quameto.android.solitaire.queenie.R.id.name);
        markImage = itemView.findViewById(com.quameto.android.solitaire.queenie.R.id.mark);
        processingProgress = itemView.findViewById(com.quameto.android.solitaire.queenie.R.id.wait);
        // The item's root view must be a CardView, or this cast throws ClassCastException.
        containerView = (CardView) itemView;
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the holder is pending
        // removal or the data changed before the next layout, and that value is passed on
        // unchanged.
        listener.onItemSelected(getAdapterPosition());
    }
}
