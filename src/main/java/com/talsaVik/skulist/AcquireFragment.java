/*
 * Shows a list of subscription and one-time products and keeps it current with billing events.
 * onViewCreated shows the wait screen, registers for the setup-finished and purchases-updated
 * local broadcasts, and starts the shared BillingManager connection. A successful setup makes this
 * fragment its own BillingProvider and queries subscription details, then one-time details,
 * appending header and product rows to one shared list that feeds SkusAdapter. Failures swap the
 * spinner for an error message, while purchase updates only redraw existing rows. Every callback
 * first checks that the activity is present and not finishing, since replies can come after the
 * screen is gone.
 */
package com.talsaVik.skulist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.talsaVik.BillingManager;
import com.talsaVik.BillingProvider;
import com.talsaVik.BillingStateController;
import com.talsaVik.skulist.row.SkuRowData;
import com.talsaVik.skulist.row.UiManager;
import com.quameto.android.solitaire.queenie.R;
import com.quameto.android.solitaires.CardGameApplication;
import com.quameto.android.solitaires.SolitaireStubFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * AcquireFragment is used to display all the items available to the user, be that subscriptions or in app items.
 */
public class AcquireFragment extends SolitaireStubFragment implements BillingProvider {

    // Tag for debugging
    private static final String TAG = "AcquireFragment";

    private TextView mErrorTextView;
    private BillingStateController billingStateController;
    private RecyclerView mRecyclerView;
    private SkusAdapter mAdapter;
    private BillingManager mBillingManager;
    /**
     * Set to this fragment only once setup reports OK. addSkuRows needs it, and a call before then
     * throws inside its try and shows the unavailable error.
     */
    private BillingProvider mBillingProvider;

    // Shown while waiting for in-app billing data or subscriptions data
    private View mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.acquire_fragment, container, false);
        mErrorTextView = rootView.findViewById(R.id.error_textview);
        // Setup RecyclerView for SKUDetails rows
        mRecyclerView = rootView.findViewById(R.id.list);
        mLoadingView = rootView.findViewById(R.id.screen_wait);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar tb = view.findViewById(R.id.toolbar);
        // Hides the layout's toolbar when the layout has one.
        if (tb != null) tb.setVisibility(View.GONE);
        // The wait screen stays up until the first non-empty product reply arrives or an error is
        // shown.
        setWaitScreen(true);
        LocalBroadcastManager lbm = CardGameApplication.getLbm();
        // Both receivers stay registered until onDestroy.
        lbm.registerReceiver(billingManagerSetupFinishedReceiver, new IntentFilter("com.quameto.solitaire.billing.setup.finished"));
        lbm.registerReceiver(purchasesUpdated, new IntentFilter("com.quameto.solitaire.billing.purchases.updated"));
        billingStateController = BillingStateController.getInstance();
        mBillingManager = BillingManager.getInstance();
        // Gives the shared manager the current activity, which is cleared again in onDestroy.
        mBillingManager.setActivity(getActivity());
        mBillingManager.startConnection();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager lbm = CardGameApplication.getLbm();
        try {
            // Unregister errors are reported as non-fatal so destruction goes on.
            lbm.unregisterReceiver(billingManagerSetupFinishedReceiver);
            lbm.unregisterReceiver(purchasesUpdated);
        } catch (Throwable th) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", th);
        }

        // Clearing the activity stops the shared singleton from referring to this finished screen.
        mBillingManager.setActivity(null);

        super.onDestroy();
    }

    // We want to hear from BillingManager when setup is finished to know when we can query purchases/SKUs
    private final BroadcastReceiver billingManagerSetupFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as -1, which is not OK and ends on the default error text.
            int responseCode = intent.getIntExtra("result_code", -1);
            onBillingManagerSetupFinished(responseCode);
        }
    };

    private final BroadcastReceiver purchasesUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing()) return;
            refreshUI();
        }
    };

    private void onBillingManagerSetupFinished(int responseCode) {
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The fragment itself acts as provider, so rows read ownership through its
            // controller-backed methods.
            onManagerReady(this);
        } else {
            displayAnErrorIfNeeded(responseCode);
        }
    }

    private void refreshUI() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        Log.d(TAG, "Looks like purchases list might have been updated - refreshing the UI");
        // Only redraws rows already loaded; before the first list arrives there is no adapter and
        // nothing happens.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
        // The query starts only when the view exists; otherwise setup success is recorded but no
        // list is loaded.
        if (mRecyclerView != null) {
            handleManagerAndUiReady();
        }
    }

    /**
     * Shows either the list or the spinner, never both; both views come from onCreateView, so the
     * view must already exist.
     */
    private void setWaitScreen(boolean set) {
        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void handleManagerAndUiReady() {
        querySkuDetails();
    }

    private void displayAnErrorIfNeeded(@BillingClient.BillingResponseCode int errorCode) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Hides the spinner but leaves the list's visibility as it was, raising the message above
        // it.
        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        mErrorTextView.bringToFront();
        switch (errorCode)
        {
            // OK maps to the no-products message; the other branches cover unavailable billing and
            // any other code.
            case BillingClient.BillingResponseCode.OK:
                mErrorTextView.setText(getText(R.string.error_no_skus));
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                mErrorTextView.setText(getText(R.string.error_billing_unavailable));
                break;
            default:
                mErrorTextView.setText(getText(R.string.error_billing_default));
        }
    }

    private void querySkuDetails() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        long startTime = System.currentTimeMillis();
        Log.d(TAG, "querySkuDetails() "
                + "got subscriptions and inApp SKU details lists for: " + (System.currentTimeMillis() - startTime) + "ms");
        final List<SkuRowData> dataList = new ArrayList<>();
        // Builds a new adapter and UiManager for every query; the UiManager's factory supplies the
        // product IDs for each type.
        mAdapter = new SkusAdapter();
        UiManager uiManager = createUiManager(mAdapter, mBillingProvider);
        mAdapter.setUiManager(uiManager);

        // Subscriptions are queried first, and the one-time query starts from the runnable run
        // after that reply, so both append to dataList in that order.
        addSkuRows(dataList, uiManager.getDelegatesFactory().getSkuList(SkuType.SUBS),
                SkuType.SUBS, () -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            addSkuRows(dataList, uiManager.getDelegatesFactory().getSkuList(SkuType.INAPP),
                    SkuType.INAPP, null);
        });
    }

    /**
     * Appends a header and one row per product of billingType to inList, then pushes the whole
     * list to the adapter, so the second call shows both sections.
     */
    private void addSkuRows(final List<SkuRowData> inList, List<String> skusList,
                            final @SkuType String billingType, final Runnable executeWhenFinished) {
        if (getActivity() == null || getActivity().isFinishing()) return;
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.bringToFront();

        try {
            mBillingProvider.getBillingManager()
                    .querySkuDetailsAsync(billingType, skusList,
                            (billingResult, skuDetailsList) -> {
                                if (getActivity() == null || getActivity().isFinishing()) return;

                                int responseCode = billingResult.getResponseCode();
                                if (responseCode == BillingResponseCode.OK) {
                                    // An OK reply with no details adds no rows and leaves the
                                    // views unchanged.
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        // For example, 1 subscription then 2 items gives five
                                        // rows: the subscription header, its row, the in-app
                                        // header and two item rows.
                                        int header = billingType == SkuType.INAPP ? R.string.header_inapp :
                                                R.string.header_subscriptions;
                                        inList.add(new SkuRowData(getString(header)));
                                        for (SkuDetails details : skuDetailsList) {
                                            inList.add(new SkuRowData(details, 1, billingType));
                                        }

                                        if (inList.size() == 0) {
                                            displayAnErrorIfNeeded(BillingResponseCode.SERVICE_DISCONNECTED);
                                        } else {
                                            // If adapter is null, we're using this method to setup RecyclerView.
                                            if (mRecyclerView.getAdapter() == null) {
                                                mRecyclerView.setAdapter(mAdapter);

                                                Resources resources = getActivity().getResources();

                                                mRecyclerView.addItemDecoration(
                                                        new CardsWithHeadersDecoration(mAdapter,
                                                                (int) resources
                                                                        .getDimension(R.dimen.header_gap),
                                                                (int) resources
                                                                        .getDimension(R.dimen.row_gap)));

                                                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                            }
                                            mAdapter.updateData(inList);
                                            //remove wait screen...
                                            setWaitScreen(false);
                                        }

                                    }
                                } else {
                                    displayAnErrorIfNeeded(responseCode);
                                }
                                // Runs the continuation after every reply, failed or empty
                                // included, so the one-time query still happens; it is not run
                                // when starting the query throws.
                                if (executeWhenFinished != null) executeWhenFinished.run();
                            });
        } catch (Throwable th) {
            // Anything thrown while starting the query, such as a missing provider, shows the
            // unavailable error.
            displayAnErrorIfNeeded(BillingResponseCode.SERVICE_UNAVAILABLE);
        }
    }

    private UiManager createUiManager(SkusAdapter adapter, BillingProvider billingProvider) {
        return new UiManager(adapter, billingProvider);
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * These BillingProvider methods forward to the controller, which is assigned only in
     * onViewCreated.
     */
    @Override
    public boolean isForeverPurchased() {
        return billingStateController.isForeverPurchased();
    }

    @Override
    public boolean isYearlySubscribed() {
        return billingStateController.isYearlySubscribed();
    }

    @Override
    public long getSubscriptionTime() {
        return billingStateController.getSubscriptionTime();
    }

}
