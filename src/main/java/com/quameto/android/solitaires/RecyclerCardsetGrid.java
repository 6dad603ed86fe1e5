/*
 * Shows a grid of six cardset previews and hands the tapped one to CardsetProvider. onCreate sizes
 * the grid columns from the screen width, fills the list with placeholder bitmaps from
 * getAllItemList and attaches a CardsetsViewAdapter. fillList then swaps in rendered previews for
 * positions 0 and 5 and marks the list full. Each preview is three cards cut from a scaled card
 * sheet and drawn side by side through RoundedBitmap. A tap scrolls to the item, records it as the
 * requested cardset and asks CardsetProvider to update; the callback clears the request, and later
 * refreshes go through postAndNotifyAdapter so they never run during a layout pass.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardsetGrid extends SolitaireStubActivity implements RecyclerViewAdapter.OnItemSelected {

    GridLayoutManager layoutManager;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only dialog id 0 is handled, as a non-cancelable indeterminate spinner with the
        // downloading message; any other id returns null.
        if (id == 0) {
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.downloading));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            return pd;
        }
        return null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);

        setContentView(R.layout.recycler_grid);

        final Toolbar toolbar = findViewById(R.id.solitaireToolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // populate initial images
        final int width = 3 * CardsParameters.cardsParameters.getCardWidth();

        final List<RecyclerItemObject> allSampleData = getAllItemList();

        // Each item is three cards wide, and the screen width is divided by 1.1 before dividing by
        // that width. Example: a 1080 px screen with 100 px cards gives 1080 / 1.1 / 300 ≈ 3.27,
        // truncated to 3 columns.
        final int columnSpan = (int)(dm.widthPixels / 1.1 / width);
        layoutManager = new GridLayoutManager(this, columnSpan);

        final RecyclerView rView = findViewById(R.id.recycler_view);
        // Item changes never resize the RecyclerView itself, so it can skip re-measuring on
        // adapter updates.
        rView.setHasFixedSize(true);
        rView.setLayoutManager(layoutManager);

        // The adapter gets the same list instance that fillList later modifies in place, so the
        // replaced previews show up after the posted notify.
        final RecyclerViewAdapter rcAdapter = new CardsetsViewAdapter(allSampleData, this);
        rView.setAdapter(rcAdapter);

        // Runs synchronously on the UI thread, so both card sheets are decoded before onCreate
        // returns.
        fillList(allSampleData);

    }

    /* ---------------------------------------------------------------------- */

    @Override
    public void onItemSelected(final int id) {
        final RecyclerView rView = findViewById(R.id.recycler_view);

        // Posted so the scroll starts after any pending layout; SNAP_TO_START puts the tapped
        // item's row at the top instead of scrolling the minimum distance.
        rView.post(() -> {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(CardGameApplication.getAppContext()) {
                @Override protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(id);
            rView.getLayoutManager().startSmoothScroll(smoothScroller);
        });

        // Set before the first refresh and reset to -1 in the callback, so the refreshes before
        // and after the update see different values.
        CardsetProvider.setRequestedCardsetIndex(id);

        postAndNotifyAdapter(rView);

        // Only a callback index of -1 stores id through setSelectedCardset; the request is cleared
        // and the grid refreshed in either case.
        CardsetProvider.updateCurrentCardset(this, (index) -> {
            // update select preferences
            if (index == -1)
                CardsParameters.cardsParameters.setSelectedCardset(id);

            // notify adapters
            CardsetProvider.setRequestedCardsetIndex(-1);
            postAndNotifyAdapter(rView);
        });
    }

    /**
     * Returns six placeholder items that all share one blank bitmap, three cards wide and one card
     * high.
     */
    private List<RecyclerItemObject> getAllItemList() {

        final CardsParameters cp = CardsParameters.cardsParameters;
        final Bitmap tempBitmap = MyBitmap.createBitmap(cp.getCardWidth() * 3, cp.getCardHeight(), Bitmap.Config.ARGB_8888);
        final List<RecyclerItemObject> allItems = new ArrayList<>(6);

        for (int i = 0, count = 6; i < count; i ++)
            allItems.add(new RecyclerItemObject(tempBitmap));

        return allItems;

    }

    /**
     * Only positions 0 and 5 get real previews, and positions 1 to 4 keep the shared blank bitmap.
     * The list must hold at least six items, or set() throws.
     */
    private void fillList(final List<RecyclerItemObject> rowListItem) {

        rowListItem.set(0, new RecyclerItemObject(createPreview(0)));
        rowListItem.set(5, new RecyclerItemObject(createPreview(5)));

        final RecyclerView rView = findViewById(R.id.recycler_view);
        final RecyclerViewAdapter adapter = (RecyclerViewAdapter)rView.getAdapter();

        // Posted so that setListFull and the notify run after onCreate has returned.
        rView.post(() -> {
            adapter.setListFull(true);
            adapter.notifyDataSetChanged();
        });

    }

    private void postAndNotifyAdapter(final RecyclerView recyclerView) {

        // retry later while the view is in the middle of a layout pass
        recyclerView.post(() -> {
            // notifyDataSetChanged throws IllegalStateException while RecyclerView is computing a
            // layout, so each repost checks again on a later loop turn until the pass is over.
            if(!recyclerView.isComputingLayout())
                recyclerView.getAdapter().notifyDataSetChanged();
            else
                postAndNotifyAdapter(recyclerView);
        });

    }

    private Bitmap createPreview(final int cardsetType) {
        final int cardsetID;
        // Types 0 and 5 pick their own sheets, and any other type falls back to the circular
        // resource. Every sheet is read as 4 suit columns by 13 value rows, and the preview shows
        // values 9, 11 and 12 of suits 1, 0 and 2, left to right.
        if (cardsetType == 0) {
            cardsetID = R.drawable.sourcecardset300x450;
        } else if (cardsetType == 5) {
            cardsetID = R.drawable.largecardset300x450;
        } else {
            cardsetID = R.drawable.circular;
        }
        return createPreviewParameterized(cardsetID,
                new int[] {9, 11, 12},
                new int[] {1, 0, 2},
                13, 4);
    }

    /**
     * The sheet has suitColumns columns indexed by suit and valueRows rows indexed by value. With
     * 100x150 cards it is decoded to 400x1950, and value 9 of suit 1 is cut from x 100-200, y
     * 1350-1500.
     */
    private Bitmap createPreviewParameterized(final int cardsetID, int values[], int suits[], int valueRows, int suitColumns) {

        final CardsParameters cp = CardsParameters.cardsParameters;
        final int card_w = cp.getCardWidth();
        final int card_h = cp.getCardHeight();

        // The sheet is scaled so that each grid cell matches the current card size, which lets
        // drawRoundBorderedBitmap cut cells by plain division.
        final Bitmap sourceBitmap = MyBitmap.decodeScaledResource(cardsetID, card_w * suitColumns, card_h * valueRows);

        // A failed decode is reported as non-fatal and the shared empty bitmap is returned, so the
        // position still gets an item.
        if (sourceBitmap == null) {
            AdWhirlUtil.NonFatalError.collectReport("unable to decode preview for cardset: " + cardsetID);
            return MyBitmap.emptyBitmap;
        }

        // Three card slots side by side, the same size as the placeholders from getAllItemList.
        final Bitmap preview = MyBitmap.createBitmap(card_w * 3, card_h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(preview);
        // The border width follows the card height; for example, 300 px high cards get 2.
        int border_w = RoundedBitmap.roundedBitmap.getBorderWidth(card_h);
        float radius = cp.getRoundingRadius();
        final Rect rect = new Rect();

        for(int card = 0, totalCards = values.length; card < totalCards; card++) {
            // Slot card spans x from card*card_w to (card+1)*card_w; with 100 px cards, card 2
            // covers 200-300.
            rect.set(card * card_w, 0, (card+1) * card_w, card_h);
            // Opaque light grey border, with no colour filter because invert is false.
            RoundedBitmap.roundedBitmap.drawRoundBorderedBitmap(canvas, rect, sourceBitmap, suitColumns, valueRows, suits[card], values[card], border_w, radius, 0xFFC8C8C8, false);
        }

        return preview;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies a fade-in/fade-out animation to the transition that follows pausing.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 15085 only refreshes the grid; the result code and data are
        // not read.
        if (requestCode == 15085) {
            final RecyclerView rView = findViewById(R.id.recycler_view);
            postAndNotifyAdapter(rView);
        }
    }
}
