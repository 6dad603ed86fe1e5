/*
 * Binds the rows of the cardset picker. Rows 0 and 5 show their own bitmap, and every other row
 * loads a preview PNG through Picasso, sized to the current cards, with a spinner while it loads
 * and a red cross if loading fails. Each row's spinner, check mark and background colour follow
 * the selected cardset and the request index pending in CardsetProvider. Item ids and view types
 * both equal the position.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.quameto.android.solitaire.queenie.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

class CardsetsViewAdapter extends RecyclerViewAdapter {

	final int backColorDeselected = ActivityX.getColorCompat(R.color.cardBackgroundColor);
	final int backColorSelected = ActivityX.getColorCompat(R.color.colorPrimaryDark);
	
	CardsetsViewAdapter(List<RecyclerItemObject> itemList, RecyclerViewAdapter.OnItemSelected onItemSelected) {
		super(itemList, onItemSelected);
	}

	@Override
	public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
		int selectedIndex = cardsParameters.getSelectedCardset();
		int requestedIndex = CardsetProvider.getRequestedCardsetIndex();
		// A pending request for a different cardset shows progress on the requested row.
		final boolean pendingRequest = listFull && position == requestedIndex && selectedIndex != requestedIndex && requestedIndex > -1;
        
        holder.image.setAdjustViewBounds(true);
        Bitmap bitmap = itemList.get(position).getImage();
        if (position == 0 || position == 5) {
            holder.image.setImageBitmap(bitmap);
            holder.processingProgress.setVisibility(View.GONE);
        } else {
	        holder.processingProgress.setVisibility(View.VISIBLE);
	        // With 100x150 cards, this appends "preview100x150.png" to the base for this position.
	        // The image is resized to three card widths by one card height.
	        Picasso.get().load(D.cardsetURLForType[position] + "preview" + cardsParameters.getCardWidth() + "x" + cardsParameters.getCardHeight() + ".png")
			.error(drawErrorDrawable())
	        .resize(cardsParameters.getCardWidth() * 3, cardsParameters.getCardHeight())
	        .into(holder.image, new Callback() {
	            @Override
	            public void onSuccess() {
	                // the row of a pending request keeps its spinner
	                if (!pendingRequest)
	                    holder.processingProgress.setVisibility(View.GONE);
	            }

	            @Override
	            public void onError(Exception e) {
	                if (!pendingRequest)
	                    holder.processingProgress.setVisibility(View.GONE);
	            }
	        });
        }
        holder.name.setText(itemList.get(position).getName());
        // The requested row shows progress instead of the mark.
        if (pendingRequest) {
            holder.processingProgress.setVisibility(View.VISIBLE);
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        } else if (listFull && position == selectedIndex && requestedIndex == -1) {
            holder.processingProgress.setVisibility(View.GONE);
            holder.markImage.setVisibility(View.VISIBLE);
            Drawable markImageDrawable = holder.markImage.getDrawable();
            // Starting an animatable mark drawable plays its animation each time the row is bound.
            if (markImageDrawable instanceof Animatable)
                ((Animatable) markImageDrawable).start();
            holder.containerView.setCardBackgroundColor(backColorSelected);
        } else {
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(backColorDeselected);
        }
	}
	
	private Drawable drawErrorDrawable() {
		Context context = CardGameApplication.getAppContext();
		
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        // The canvas is the same size as a preview, three cards wide, with the close icon drawn at
        // half scale in the centre.
        Bitmap scaledBitmap = MyBitmap.createBitmap(cardsParameters.getCardWidth() * 3, cardsParameters.getCardHeight(), Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(context, R.drawable.ic_close, scaledBitmap, 0.5f);

        Paint paint = new Paint();
        // SRC_IN keeps the icon's alpha but replaces its colour, so every visible pixel of the
        // icon becomes red.
        ColorFilter redFilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(redFilter);

        Bitmap resultBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(scaledBitmap, 0, 0, paint);

        return new BitmapDrawable(context.getResources(), resultBitmap);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A distinct view type per position means RecyclerView reuses a holder only for the same
		// row.
		return position;
	}
}
