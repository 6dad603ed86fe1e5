/*
 * Drives the shop screen end to end under Robolectric: a test opens the start screen, taps
 * Options, builds the settings activity from the intent that tap fired, and taps the Shop header
 * to reach the AcquireFragment. With no store given, the real billing client stays in place.
 * Otherwise a Store subclass of BillingClient is written into the BillingManager's mBillingClient
 * field before the Options tap, so queries, flows and history calls from the shop reach it. Tests
 * then answer the store's captured listeners, or call the BillingManager and
 * BillingStateController listeners directly, and check rows, buttons and the purchases state.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quameto.android.solitaire.queenie.R;
import com.talsaVik.BillingManager;
import com.talsaVik.BillingStateController;
import com.talsaVik.UserPurchasesState;
import com.talsaVik.skulist.AcquireFragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shop, as the settings' Shop header opens it: with the real billing client, which finds no store here, or with
 * a store this test plays in its place (SKU details, purchases and history it makes itself).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * SKU details JSON for the subscription; openShopWithRows parses it with SkuDetails and sends
     * it to the SUBS query, so row 1 shows this title, description and price.
     */
    private static final String YEAR = "{\"productId\":\"remove.ads.year\",\"type\":\"subs\",\"title\":\"No ads for a year\","
            + "\"description\":\"Play a year without ads\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,"
            + "\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\"}";
    /**
     * SKU details JSON for the one-time product, sent to the INAPP query and shown as row 3.
     */
    private static final String FOREVER = "{\"productId\":\"remove.ads.forever\",\"type\":\"inapp\",\"title\":\"No ads, forever\","
            + "\"description\":\"Remove the ads for good\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
            + "\"price_currency_code\":\"USD\"}";

    /**
     * Set by openShop, so tests can compare it with the activity a billing flow started from and
     * can tear the settings screen down.
     */
    private ActivityController<SettingsActivityV2> settings;
    /**
     * JUnit builds a new test instance for each test, so the captured listeners, history and
     * counters never carry over between tests.
     */
    private final Store store = new Store();

    /** A fresh process: the start screen builds the purchases state and its billing anew, with the real client. */
    @Before
    public void freshState() throws Exception {
        GameFlow.freshState();
        // Nulls both static fields so the start screen builds them again instead of reusing what
        // an earlier test set up with its own store.
        GameFlow.field(UserPurchasesState.class, "_userPurchasesState").set(null, null);
        GameFlow.field(BillingStateController.class, "billingStateController").set(null, null);
    }

    /**
     * With openShop(null) the real client answers; the test expects the error text visible, the
     * wait screen gone and a purchases state of 3, the same value the unpaid cases below expect.
     */
    @Test
    public void withNoStoreTheShopSaysBillingIsUnavailableAndTheAppStaysUnpaid() throws Exception {
        View shop = openShop(null).getView();
        TextView error = shop.findViewById(R.id.error_textview);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(string(R.string.error_billing_unavailable), error.getText().toString());
        assertEquals(View.GONE, shop.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(3, UserPurchasesState.getInstance().getPurchasesState());
    }

    @Test
    public void skuDetailsFromTheStoreListAHeaderPerKindAndATapStartsTheBillingFlow() throws Exception {
        RecyclerView list = openShopWithRows();
        // Two SKUs plus one header per kind gives 4 items: positions 0 and 2 are headers, and 1
        // and 3 are SKU rows.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(string(R.string.header_subscriptions), text(list, 0, R.id.title));
        assertRow(list, 1, "No ads for a year", "Play a year without ads", "$1.99", R.drawable.ic_shop_subscription);
        assertEquals(string(R.string.header_inapp), text(list, 2, R.id.title));
        assertRow(list, 3, "No ads, forever", "Remove the ads for good", "$4.99", R.drawable.ic_shop_premuim);

        // Tapping the forever row's price button must reach the store's launchBillingFlow, which
        // records the activity passed to it; that must be the settings activity hosting the shop.
        button(list, 3).performClick();
        assertSame(settings.get(), store.flowStartedFrom);
    }

    /**
     * The purchase is made by purchase(), so its signature fails the check and the BillingManager
     * must not pass it on.
     */
    @Test
    public void aPurchaseFailingTheSignatureCheckStaysUnpaid() throws Exception {
        RecyclerView list = openShopWithRows();
        button(list, 3).performClick();
        // the store answers the flow through the client's purchases listener, which is the BillingManager
        BillingManager.getInstance().onPurchasesUpdated(ok(), Collections.singletonList(purchase("remove.ads.forever")));
        GameFlow.settle(500);

        assertFalse(BillingStateController.getInstance().isForeverPurchased());
        // acknowledged counts the store's acknowledgePurchase calls; 0 shows the rejected purchase
        // was never acknowledged.
        assertEquals(0, store.acknowledged);
        assertEquals(3, UserPurchasesState.getInstance().getPurchasesState());
        // The row still offers the price with an enabled button, so the user can buy again.
        assertEquals("$4.99", button(list, 3).getText().toString());
        assertTrue(button(list, 3).isEnabled());
    }

    @Test
    public void anOwnedSubscriptionReadsOwnedWithItsRenewalDisablesBothAndTurnsAdsOff() throws Exception {
        RecyclerView list = openShopWithRows();
        // test code marks it paid: the update the BillingManager hands on with the purchases that pass its check
        BillingManager.BillingUpdatesListener verified = BillingStateController.getInstance().getUpdateListener();
        verified.onPurchasesUpdated(Collections.singletonList(purchase("remove.ads.year")));
        GameFlow.settle(500);

        // Row 1's button now reads as owned, and its description keeps the SKU text and adds a
        // renewal line after a newline, the date written as month, day and year.
        assertEquals(string(R.string.button_own), button(list, 1).getText().toString());
        // bought on 13 Sep 2020, renewed 365 days later
        assertEquals("Play a year without ads\n" + string(R.string.shop_renewal) + " Sep 13, 2021",
                text(list, 1, R.id.description));
        assertFalse(button(list, 1).isEnabled());
        // Owning the subscription disables the forever row's button as well, not only its own row.
        assertFalse(button(list, 3).isEnabled());
        // The state goes from 3 to 0 once the year subscription is owned.
        assertEquals(0, UserPurchasesState.getInstance().getPurchasesState());
    }

    @Test
    public void aSavedPurchaseTheStoreHasOnlyInItsHistoryShowsOrderVerifyProblem() throws Exception {
        // A saved queeniesolExists flag stands for a purchase made earlier, while the store owns
        // nothing and lists the forever product only in its INAPP history.
        CardGameApplication.getAppPrefsEditor().putInt("queeniesolExists", 1).commit();
        store.history = "remove.ads.forever";
        // Opening the shop with the store is what installs it in the BillingManager; the settings
        // screen is then torn down before a deal is played.
        openShop(store);
        settings.pause().stop().destroy();

        // The test expects the latest dialog after a new deal to be the order verify problem;
        // confirming it must drop the saved flag and leave the state at 3.
        new GameFlow().playNewDeal();
        AlertDialog problem = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.orderVerifyProblem),
                ((TextView) problem.findViewById(android.R.id.message)).getText().toString());
        problem.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameFlow.settle(300);
        assertFalse(CardGameApplication.getAppPrefs().contains("queeniesolExists"));
        assertEquals(3, UserPurchasesState.getInstance().getPurchasesState());
    }

    // --- helpers ---

    /** The start screen's Options, then the Shop header; a store, if given, answers in place of the billing service. */
    private AcquireFragment openShop(Store store) throws Exception {
        // The store is set into the BillingManager right after the start screen exists and before
        // Options is tapped, so the shop opened later queries it.
        ActivityController<StartupV2> startup = GameFlow.startScreen(null);
        if (store != null) GameFlow.set(BillingManager.getInstance(), "mBillingClient", store);
        startup.get().findViewById(R.id.optionsButton).performClick();
        GameFlow.settle(200);
        // Robolectric records started activities without running them, so the settings activity is
        // built here from the intent Options started for a result.
        Intent intent = shadowOf(startup.get()).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup();
        GameFlow.settle(300);
        GameFlow.tapHeader(settings.get(), R.string.pref_shop);
        // Searches the settings activity's framework fragments for the shop; if the header opened
        // none, an AssertionError fails the test.
        for (Fragment f : settings.get().getFragmentManager().getFragments()) {
            if (f instanceof AcquireFragment) return (AcquireFragment) f;
        }
        throw new AssertionError("the Shop header opened no shop");
    }

    /** Opens the shop while the store waits, then the store sends the SKU details each query asked for. */
    private RecyclerView openShopWithRows() throws Exception {
        // Right after opening, the store has not answered its queries, so the wait screen shows
        // and the list stays hidden.
        View shop = openShop(store).getView();
        RecyclerView list = shop.findViewById(R.id.list);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // Answers SUBS first with the year SKU, then INAPP with the forever SKU; asked holds the
        // last listener registered for each type.
        store.asked.get(BillingClient.SkuType.SUBS).onSkuDetailsResponse(ok(), Collections.singletonList(new SkuDetails(YEAR)));
        GameFlow.settle(300);
        store.asked.get(BillingClient.SkuType.INAPP).onSkuDetailsResponse(ok(), Collections.singletonList(new SkuDetails(FOREVER)));
        GameFlow.settle(500);
        // After both answers the wait screen is gone, and the list is returned for the row checks.
        assertEquals(View.GONE, shop.findViewById(R.id.screen_wait).getVisibility());
        return list;
    }

    /**
     * Checks one SKU row's title, description, price on its button, enabled button and icon; the
     * icon is compared by constant state, not by Drawable object.
     */
    private static void assertRow(RecyclerView list, int position, String title, String description, String price, int icon) {
        assertEquals(title, text(list, position, R.id.title));
        assertEquals(description, text(list, position, R.id.description));
        assertEquals(price, button(list, position).getText().toString());
        assertTrue(button(list, position).isEnabled());
        ImageView shown = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sku_icon);
        assertSame(RuntimeEnvironment.getApplication().getDrawable(icon).getConstantState(), shown.getDrawable().getConstantState());
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no holder, so the position
     * must be laid out.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Each SKU row shows its price or owned label on state_button.
     */
    private static Button button(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.state_button);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * An OK result, used by the test's own answers and by each Store method that reports success.
     */
    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
    }

    /** A purchase of this product made on 13 Sep 2020, with a signature no key of the app verifies. */
    private static Purchase purchase(String sku) throws Exception {
        // Both purchase tests share this orderId, purchaseTime and token; only productId changes.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1600000000000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":false}", "c2lnbmF0dXJl");
    }

    /**
     * Plays the Play store's billing service: connects, keeps the SKU queries for the test to answer, owns no
     * purchase, answers history (later, as the service does) with the given product, and notes launched flows.
     */
    private static class Store extends BillingClient {
        /**
         * SKU type mapped to the listener of its latest querySkuDetailsAsync, for the test to
         * answer.
         */
        final Map<String, SkuDetailsResponseListener> asked = new HashMap<>();
        /**
         * Product id that INAPP history queries return; while null, no history query is answered.
         */
        String history;
        /**
         * Activity given to the latest launchBillingFlow; null until a flow starts.
         */
        Activity flowStartedFrom;
        /**
         * Counts acknowledgePurchase calls; their listeners are never called back.
         */
        int acknowledged;

        /**
         * Setup finishes at once, on the caller's thread, with OK.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(ok()); }
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return ok(); }
        /**
         * Keeps the listener unanswered so the test can check the wait screen first and choose the
         * details it sends.
         */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            asked.put(params.getSkuType(), listener);
        }
        /**
         * No owned purchases of any type.
         */
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return new Purchase.PurchasesResult(ok(), new ArrayList<>()); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
            // SUBS queries, and any query while history is null, get no answer at all rather than
            // an empty list.
            if (history == null || !type.equals(SkuType.INAPP)) return;
            // Posted to the main looper, so the answer arrives after the calling code returns, as
            // an async answer would.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // PurchaseHistoryRecord declares a checked JSONException, so it is built
                    // inside try; the record uses purchase()'s time and token.
                    listener.onPurchaseHistoryResponse(ok(), Collections.singletonList(new PurchaseHistoryRecord(
                            "{\"productId\":\"" + history + "\",\"purchaseTime\":1600000000000,\"purchaseToken\":\"token\"}", "c2ln")));
                } catch (Exception e) {
                    // Rethrown as AssertionError so a bad record fails the test instead of being
                    // lost in the posted task.
                    throw new AssertionError(e);
                }
            });
        }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            flowStartedFrom = activity;
            return ok();
        }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            acknowledged++;
        }
        /**
         * These calls do nothing and never call their listeners.
         */
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {}
        @Override public void endConnection() {}
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                PriceChangeConfirmationListener listener) {}
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {}
    }
}
