package com.talsaVik;

import android.app.Activity;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quameto.android.solitaires.CardGameApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener, PurchaseHistoryResponseListener  {
  /**
   * Holds the most recently constructed instance; getInstance() returns null until one is built.
   */
  private static BillingManager mBillingManager;

  // A reference to BillingClient
  private final BillingClient mBillingClient;

  private final BillingUpdatesListener mBillingUpdatesListener;
  private final HistoricalInfoUpdateListetner mHistoricalDataListener;

  private Activity mActivity;

  private final List<Purchase> mPurchases = new ArrayList<>();

  /**
   * Listener to the updates that happen when purchases list was updated or consumption of the
   * item was finished
   */
  public interface BillingUpdatesListener {
    void onBillingClientSetupFinished(int responseCode);
    void onPurchasesUpdated(List<Purchase> purchases);
  }

  public interface HistoricalInfoUpdateListetner {
    void onHistoricalDataUpdated(String sku, boolean purchased);
  }

  public BillingManager(final BillingUpdatesListener updatesListener,
                        final HistoricalInfoUpdateListetner historicalDataListener) {
    Log.d("BillingManager", "Creating Billing client.");
    mBillingManager = this;
    mBillingUpdatesListener = updatesListener;
    mHistoricalDataListener = historicalDataListener;

    // setListener(this) routes every purchase update into onPurchasesUpdated below.
    mBillingClient = BillingClient.newBuilder(CardGameApplication.getAppContext()).enablePendingPurchases().setListener(this).build();

    Log.d("BillingManager", "Starting setup.");

    // Start setup. This is asynchronous and the specified listener will be called
    // once setup completes.
    // It also starts to report all the new purchases through onPurchasesUpdated() callback.
    startConnection();
  }

  public static BillingManager getInstance() {
    return mBillingManager;
  }

  public void setActivity(Activity activity) {
    mActivity = activity;
  }

  /**
   * The setup result reaches the listener even on failure; purchases are queried only when it is
   * OK.
   */
  public void startConnection() {
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        int billingResponseCode = billingResult.getResponseCode();
        // The billing client is ready. You can query purchases here.
        mBillingUpdatesListener.onBillingClientSetupFinished(billingResponseCode);

        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
          Log.d("BillingManager", "Setup successful. Querying inventory.");
          queryPurchases();
        }
      }
      @Override
      public void onBillingServiceDisconnected() {}
    });
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
            purchases != null) {
      for (Purchase purchase : purchases) {
        handlePurchase(purchase);
      }
      mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
    }
  }

  private void onPurchasesUpdatedLocal(List<Purchase> purchases) {
    for (Purchase purchase : purchases) {
      handlePurchase(purchase);
    }
    mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
  }

  private void queryPurchasesHistory(final String sku, PurchaseHistoryResponseListener listener) {
    mBillingClient.queryPurchaseHistoryAsync(sku, listener);
  }

  /**
   * Uses the activity last given to setActivity. The returned code is for launching the flow only;
   * the purchase outcome arrives later through onPurchasesUpdated.
   */
  public int launchBillingFlow(SkuDetails skuDetails) {
    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build();
    BillingResult result = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    return result.getResponseCode();
  }

  /**
   * Runs now if the client is ready, otherwise after one reconnect attempt. If that attempt fails,
   * the listener is never called.
   */
  public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList,
                                   final SkuDetailsResponseListener listener) {
    // Creating a runnable from the request to use it inside our connection retry policy below
    Runnable queryRequest = new Runnable() {
      @Override
      public void run() {
        // Query the purchase async
        if (mBillingClient != null) {
          SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
          mBillingClient.querySkuDetailsAsync(params, listener);
        }
      }
    };

    executeServiceRequest(queryRequest);
  }

  /**
   * Handles the purchase
   * <p>Note: Notice that for each purchase, we check if signature is valid on the client.
   * It's recommended to move this check into your backend.
   * See {@link Security#verifyPurchase(String, String, String)}
   * </p>
   * @param purchase Purchase to be handled
   */
  private void handlePurchase(Purchase purchase) {
    // A purchase that fails verification, or whose check throws, is dropped without being cached.
    if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
      return;
    }

    // Purchases that are still pending are neither cached nor acknowledged.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
      Log.d("BillingManager", "Got a verified purchase: " + purchase);
      mPurchases.add(purchase);

      // The Billing library refunds purchases that are never acknowledged.
      if (!purchase.isAcknowledged()) {
        acknowledgeNonConsumablePurchasesAsync(purchase);
      }
    }
  }

  /**
   * Handle purchases query response: the cached purchases are replaced by the verified
   * ones from the given list
   *
   * @param purchasesList List of queried purchases
   */
  private void onQueryPurchasesFinished(List<Purchase> purchasesList) {
    // Have we been disposed of in the meantime? If so, then quit
    if (mBillingClient == null) {
      return;
    }

    Log.d("BillingManager", "Query inventory completed.");

    // Cleared first so the cache mirrors the query result instead of growing across queries.
    mPurchases.clear();
    onPurchasesUpdatedLocal(purchasesList);
  }

  /**
   * Acknowledge all the nonconsumables async (i.e. remove ads)
   */
  private void acknowledgeNonConsumablePurchasesAsync(Purchase purchase) {
    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();

    // The result is ignored and nothing is retried here. A later queryPurchases still sees
    // isAcknowledged() false and tries again.
    mBillingClient.acknowledgePurchase(params, billingResult -> {
      int responseCode = billingResult.getResponseCode();
    });
  }

  /**
   * Checks if subscriptions are supported for current client
   * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
   * </p>
   *
   */
  private boolean areSubscriptionsSupported() {
    // A synchronous check that needs a connected client.
    BillingResult result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    int responseCode = result.getResponseCode();
    boolean areSubscriptionsSupported = (responseCode == BillingClient.BillingResponseCode.OK);
    return areSubscriptionsSupported;
  }

  /**
   * Query purchases across various use cases and deliver the result in a formalized way through
   * a listener
   */
  private void queryPurchases() {
    Runnable queryToExecute = new Runnable() {
      @Override
      public void run() {
        // Have we been disposed of in the meantime? If so, quit.
        if (mBillingClient == null) return;
        boolean purchasesFound = false;
        List<Purchase> purchasesList = new ArrayList<>();

        // In-app purchases and subscriptions go into one list. purchasesFound is true if either
        // query succeeded, even with no purchases, so the cache can be replaced by an empty list.
        purchasesFound = queryPurchaseByType(BillingClient.SkuType.INAPP, purchasesList);
        if (areSubscriptionsSupported()) {
          purchasesFound |= queryPurchaseByType(BillingClient.SkuType.SUBS, purchasesList);
        }

        if (purchasesFound) {
          onQueryPurchasesFinished(purchasesList);
        }

        // History is queried only when an activity is set and no current purchases were found.
        if (mActivity != null && purchasesList.isEmpty()) {
          queryPurchasesHistory(BillingClient.SkuType.INAPP, BillingManager.this);
          if (areSubscriptionsSupported()) {
            queryPurchasesHistory(BillingClient.SkuType.SUBS, BillingManager.this);
          }
        }
      }

      // Helper method to query purchases and handle errors
      private boolean queryPurchaseByType(final String type, List<Purchase> purchasesList) {
        long time = System.currentTimeMillis();
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(type);

        // If there are problems with the service connection or the user is not logged in,
        // nothing is added to purchasesList
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || result.getPurchasesList() == null) {
          return false;
        }

        purchasesList.addAll(result.getPurchasesList());
        return true;
      }
    };

    executeServiceRequest(queryToExecute);
  }

  /**
   * Start a service connection to BillingClient and exec this runnable after the connection
   *
   * @param executeOnSuccess This runnable will be executed only if the connection is successful
   */
  private void startServiceConnection(final Runnable executeOnSuccess) {
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          if (executeOnSuccess != null) {
            executeOnSuccess.run();
          }
        }
      }
      @Override
      public void onBillingServiceDisconnected() {}
    });
  }

  /**
   * Executes a runnable in a service connection with BillingClient.
   * In case the billing client is not ready, a connection is started and
   * the runnable will be executed once it succeeds
   *
   * @param runnable A runnable to be executed on a connected billing client
   */
  private void executeServiceRequest(Runnable runnable) {
    if (mBillingClient == null) {
      return;
    }

    // Only one reconnect attempt is made; if it fails, the runnable is dropped.
    if (mBillingClient.isReady()) {
      runnable.run();
    } else {
      // If billing service was disconnected, we try to reconnect 1 time.
      startServiceConnection(runnable);
    }
  }

  /**
   * Verifies that the purchase was signed correctly for this developer's public key.
   * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
   * replace this method with "constant true" if they decompile/rebuild your app.
   * </p>
   */
  private boolean verifyValidSignature(String signedData, String signature) {
    // Any exception during verification counts as an invalid signature.
    try {
      return Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData, signature);
    } catch (Throwable e) {
      AdWhirlUtil.NonFatalError.collectReport("Got an exception trying to validate a purchase", e);
      return false;
    }
  }

  @Override
  public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
    // Every history record is reported as purchased, whatever its state.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseHistoryRecordList != null) {
      for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
        mHistoricalDataListener.onHistoricalDataUpdated(record.getSkus().get(0), true);
      }
    }
  }
}
