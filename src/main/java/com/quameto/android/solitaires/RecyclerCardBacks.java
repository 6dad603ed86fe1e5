/*
 * Shows a grid of card-back choices and stores the one the user taps. onCreate fills the grid at
 * once with 11 placeholder items that share one progress-icon bitmap. A background thread then
 * swaps each placeholder for its rounded back image in place, asking the UI thread to refresh
 * after each swap. Picking an item clears the cached backs and any custom back file, saves the
 * index and closes the screen.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.android.solitaire.queenie.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerCardBacks extends SolitaireStubActivity implements RecyclerViewAdapter.OnItemSelected {

    private int itemWidth;
    private int itemHeight;
    private RecyclerView containerView;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_grid);
        Toolbar toolbar = findViewById(R.id.solitaireToolbar);
        setSupportActionBar(toolbar);
        containerView = findViewById(R.id.recycler_view);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }

        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        itemWidth = cardsParameters.getCardWidth();
        itemHeight = cardsParameters.getCardHeight();


        LinearLayoutManager layoutManager = new GridLayoutManager(this,
                (int) (cardsParameters.getDecksAreaScreenWidth() / 1.4 / itemWidth));
        containerView.setHasFixedSize(true);
        containerView.setLayoutManager(layoutManager);
        //make pending list
        List<RecyclerItemObject> pendingList   = getAllItemsPendingList();
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(pendingList, this);
        containerView.setAdapter(adapter);

        // Scrolls to the current choice so it is visible at once.
        layoutManager.scrollToPosition(cardsParameters.getCardBackIndex());

        populateListAsync(pendingList);
    }

    private void populateListAsync(List<RecyclerItemObject> pendingList) {
        new Thread(() -> {
            for (int i = 0; i < pendingList.size(); i++) {
                final Bitmap backBmpItem = RoundedBitmap.roundedBitmap.getRoundedBack(i);
                // The list is updated in place, so the adapter sees each new bitmap at the next
                // refresh.
                pendingList.set(i, new RecyclerItemObject(backBmpItem));
                postAndNotifyAdapter(containerView);
            }
        }, "Solitaire.RecyclerBacksList").start();
    }

    private List<RecyclerItemObject> getAllItemsPendingList() {
        // A single bitmap holds the progress icon drawn centred at half scale, and all 11
        // placeholders reuse it.
        Bitmap backBmp = MyBitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
        MyBitmap.drawDrawableToBitmapCenter(this, R.drawable.ic_progress_wait, backBmp,0.5f);
        List<RecyclerItemObject> pendingItems = new ArrayList<>(11);
        for (int i = 0; i < 11; i++) {
            pendingItems.add(new RecyclerItemObject(backBmp));
        }
        return  pendingItems;
    }

    @Override
    public void onItemSelected(int position) {
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        // Cached backs and any custom back file are cleared so the chosen index takes effect.
        cardsParameters.groupDeleteCachedBacks();
        //delete custom back
        Utils.deleteSilently(cardsParameters.customCardsBackFileName);
        cardsParameters.setCardBackIndex(position);
        CardGameApplication.setModifiedState(16);
        finish();
    }

    private void postAndNotifyAdapter(final RecyclerView recyclerView) {
        recyclerView.post(() -> {
            // RecyclerView rejects adapter notifications while it computes layout, so the refresh
            // is re-posted until layout is done.
            if(!recyclerView.isComputingLayout()) {
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                postAndNotifyAdapter(recyclerView);
            }
        });
    }
}
