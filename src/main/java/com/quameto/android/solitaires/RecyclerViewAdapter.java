package com.quameto.android.solitaires;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.queenie.R;

import java.util.List;

/**
 * Grid of preview bitmaps (card backs as is, cardsets through CardsetsViewAdapter). A tapped item
 * is reported to the OnItemSelected given at construction.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolders> {

	public interface OnItemSelected {
		void onItemSelected(int position);
	}

	protected List<RecyclerItemObject> itemList;
	/** Set once every item of the list is in place. */
	boolean listFull;
	private final OnItemSelected listener;

	RecyclerViewAdapter(List<RecyclerItemObject> itemList, OnItemSelected listener) {
		this.itemList = itemList;
		this.listener = listener;
	}

	void setListFull(boolean listFull) {
		this.listFull = listFull;
	}

	void onItemSelected(int position) {
		listener.onItemSelected(position);
	}

	@Override
	public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false);
		return new RecyclerViewHolders(itemView, this);
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolders holder, int position) {
		holder.image.setImageBitmap(itemList.get(position).getImage());
	}

	@Override
	public int getItemCount() {
		return itemList.size();
	}
}
