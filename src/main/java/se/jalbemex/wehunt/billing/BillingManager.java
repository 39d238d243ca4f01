package se.jalbemex.wehunt.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.util.SkuProductWrapper;

/**
 * Singleton wrapper around the Play BillingClient. It reports every outcome through
 * NSNotificationCenter rather than return values, so callers observe the *_NOTIFICATION names.
 */
public class BillingManager implements PurchasesUpdatedListener, PurchasesResponseListener {

    // Notifications posted from BillingManager after actions have completed
    public static final String PURCHASE_SUCCESSFUL_NOTIFICATION = "PurchaseSuccessfulNotification";
    public static final String PURCHASE_PENDING_NOTIFICATION = "PurchasePendingNotification";
    public static final String PURCHASE_FAILED_NOTIFICATION = "PurchaseFailedNotification";
    public static final String PURCHASES_QUERIED_NOTIFICATION = "PurchasesQueriedNotification";
    public static final String INVENTORY_UPDATED_NOTIFICATION = "InventoryUpdatedNotification";
    public static final String BILLING_STATUS_CHANGED_NOTIFICATION = "BillingStatusChangedNotification";
    public static final String CONSUME_SUCCESSFUL_NOTIFICATION = "ConsumeSuccessfulNotification";
    public static final String CONSUME_FAILED_NOTIFICATION = "ConsumeFailedNotification";

    /**
     * Set by instance() and cleared by cleanup(), so after a disconnect the next instance() call
     * builds a new client.
     */
    public static BillingManager sharedInstance;
    /**
     * queryPurchases() checks this flag, while doPurchase() checks billingStatus. Both are set
     * together on setup and on disconnect.
     */
    public Boolean billingReady = false;
    public BillingClient billingClient;
    public BillingStatus billingStatus = BillingStatus.BILLING_INITIALIZING;
    private int purchaseQueriesPending;

    public BillingManager() {
    }

    /**
     * Synchronized so concurrent first calls create and connect only one client.
     */
    public static synchronized BillingManager instance() {
        if (sharedInstance == null) {
            sharedInstance=new BillingManager();
            sharedInstance.initBillingClient();
        }
        return sharedInstance;
    }

    /**
     * This also drops the shared instance, so a later instance() call starts a new connection
     * instead of reusing this object.
     */
    public void cleanup() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient=null;
        }
        sharedInstance=null;
    }

    /** Consumes the given purchase and posts a notification with the outcome.
     *
     * @param purchase The purchase object to consume
     */
    public void consumePurchase(final Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Response code 0 is treated as success. Any other code posts the failure notification.
        // Both carry the original purchase, not the token.
        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == 0) {
                NSNotificationCenter.defaultCenter().postNotification(BillingManager.CONSUME_SUCCESSFUL_NOTIFICATION, purchase);
            } else {
                NSNotificationCenter.defaultCenter().postNotification(BillingManager.CONSUME_FAILED_NOTIFICATION, purchase);
            }
        };

        if (billingClient != null) {
            billingClient.consumeAsync(consumeParams, listener);
        } else {
            // With no client, failure is posted immediately so observers still get exactly one
            // outcome.
            NSNotificationCenter.defaultCenter().postNotification(CONSUME_FAILED_NOTIFICATION, purchase);
        }
    }

    /** Initiates a purchase transaction for the given product.
     *
     * @param activity The parent activity from which to start the purchase flow
     * @param productId
     * @param productType InAPP or Subscription
     * @param billingTokenToReplace An optional billing token to replace, in the case
     *                              of product upgrades/downgrades/billing period changes etc.
     *                              Only applied if not null.
     * @param prorateCurrentPeriod Whether to prorate the billing time / cost when replacing
     *                             an existing subscription
     */
    public void doPurchase(final Activity activity, final String productId, final String productType,
                         final String billingTokenToReplace, final boolean prorateCurrentPeriod) {
        // When billing isn't ready, or the product details can't be found, nothing is posted and
        // no flow starts.
        if (billingClient != null && billingStatus == BillingStatus.BILLING_OK) {
            // Get the current product details
            getSkuDetails(productId, productType, productDetails -> {
                if (productDetails != null && productDetails.getProductDetails() != null) {
                    // Set the selected productDetails. If it is a subscription we must also
                    // set the offerToken
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
                    // Subscriptions need the offer token in the flow params. One-time products
                    // have none, so it is left unset.
                    if (productDetails.getOfferToken() != null) {
                        productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails.getProductDetails())
                                                .setOfferToken(productDetails.getOfferToken())
                                                .build());
                    } else {
                        productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails.getProductDetails())
                                                .build());
                    }

                    BillingFlowParams.Builder billingFlowParamsBuilder =
                            BillingFlowParams.newBuilder();

                    // The replacement mode only matters when an existing subscription token is
                    // given. Prorating charges the price difference now; otherwise the change is
                    // deferred.
                    if (billingTokenToReplace != null) {
                        int replacementMode =
                                BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE;

                        if (!prorateCurrentPeriod) {
                            replacementMode = BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
                        }
                        billingFlowParamsBuilder.setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(billingTokenToReplace)
                                        .setSubscriptionReplacementMode(replacementMode)
                                        .build());
                    }

                    BillingFlowParams billingFlowParams =
                            billingFlowParamsBuilder
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                    // Launch failures are reported here with the int response code. A successful
                    // launch reports its result later through onPurchasesUpdated.
                    BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                    final int responseCode = result.getResponseCode();

                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        NSNotificationCenter.defaultCenter().postNotification(PURCHASE_FAILED_NOTIFICATION, responseCode);
                    }
                }
            }, true);
        }
    }

    public BillingStatus getBillingStatus() {
        return billingStatus;
    }

    /**
     * Get the SKU details for a given SKU (product).
     * @param productId
     * @param productType InAPP or subscription
     * @param callback The asynchronous callback for SkuDetails
     * @param allowQuery If the SKU is not found in the local cache, should a billing query be performed
     *                   to attempt getting the SKU details from the Play billing service?
     */
    public void getSkuDetails(final String productId, final String productType,
                              final SkuDetailsCallback callback, final boolean allowQuery) {
        // A null product id answers synchronously with null.
        if (productId == null) {
            callback.onSkuDetailsLoaded(null);
            return;
        }

        // First query the cache of SKUs that have been previously loaded
        SkuProductWrapper cachedSkuWrapper = SkuProductWrapper.get(productId);

        // A cache hit is returned without querying, even when allowQuery is true, so cached
        // details can be stale.
        if (cachedSkuWrapper != null) {
            callback.onSkuDetailsLoaded(cachedSkuWrapper);
        } else if (!allowQuery) {
            callback.onSkuDetailsLoaded(null);
        } else {
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(productType)
                            .build()
            );

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // The callback receives null if the product still isn't in the cache after the query.
            // The billing result code is not checked.
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsQueryResult) -> {
                        SkuProductWrapper.wrapProductDetails(productDetailsQueryResult.getProductDetailsList());
                        // We should now have the SkuDetails cached, go get it from there
                        SkuProductWrapper cachedSkuWrapper1 = SkuProductWrapper.get(productId);
                        callback.onSkuDetailsLoaded(cachedSkuWrapper1);
                    }
            );

        }
    }

    /**
     * Get the SKU details for a list of SKUs (products).
     * @param skuList
     * @param productType InAPP or subscription
     * @param allowQuery If none of the SKUs are in the local cache, should a billing query be performed
     * @param callback The asynchronous callback for a list of SkuDetails
     */
    public void getSkuDetailsList(final List<String> skuList, String productType, final boolean allowQuery,
                                  final SkusDetailsCallback callback) {
        if (skuList == null) {
            callback.onSkusDetailsLoaded(null);
            return;
        }

        // First try to get the SKUs from the local cache
        List<SkuProductWrapper> wrappedSkuDetails = wrapSkuProducts(skuList);

        // The cache counts as sufficient if any SKU is found. For example, with skuList [a, b]
        // where only a is cached, the callback gets [a] and no query is made.
        if (!wrappedSkuDetails.isEmpty()) {
            callback.onSkusDetailsLoaded(wrappedSkuDetails);
        } else if (!allowQuery) {
            // The callback receives null here, but an empty list after a query that finds nothing.
            callback.onSkusDetailsLoaded(null);
        } else {
            ArrayList<QueryProductDetailsParams.Product> products=new ArrayList<>();
            for(String sku : skuList) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build());
            }

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

            // Need to perform a billing query to fetch the details over the network
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, queryProductDetailsResult) -> {
                        SkuProductWrapper.wrapProductDetails(queryProductDetailsResult.getProductDetailsList());
                        // The SkuDetails should now be cached, go get them again
                        List<SkuProductWrapper> wrappedSkuDetails1 = wrapSkuProducts(skuList);
                        callback.onSkusDetailsLoaded(wrappedSkuDetails1);
                    }
            );

        }
    }

    /** Posts a notification for a purchased or pending purchase
     *
     * @param purchase The purchase object to process
     * @return Whether the purchase was purchased or pending
     */
    public final boolean processPurchase(final Purchase purchase) {
        if (purchase!=null) {
            if (purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                NSNotificationCenter.defaultCenter().postNotification(PURCHASE_SUCCESSFUL_NOTIFICATION, purchase);
                return true;
            } else if (purchase.getPurchaseState()==Purchase.PurchaseState.PENDING) {
                NSNotificationCenter.defaultCenter().postNotification(PURCHASE_PENDING_NOTIFICATION, purchase);
                return true;
            }
        }
        return false;
    }

    /**
     * In-App Billing Library client setup
     */
    public final void initBillingClient() {
        // The status is reset before the asynchronous connection. If setup finishes with a non-OK
        // code, it stays INITIALIZING and billingReady stays false.
        billingStatus = BillingStatus.BILLING_INITIALIZING;
        billingClient = BillingClient
                .newBuilder(WeHuntApplication.getContext())
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Disable all billing actions
                billingReady = false;
                setBillingStatus(BillingStatus.BILLING_NOT_SUPPORTED);
                // Disconnecting tears down the shared instance, so reconnecting requires a new
                // instance() call.
                cleanup();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                    billingReady = true;
                    setBillingStatus(BillingStatus.BILLING_OK);
                    // Product details are only queried once the connection is confirmed OK.
                    queryAllProducts();
                }
            }
        });
    }

    /** Called by the BillingClient when purchases have been updated
     *
     * @param billingResult The billing result object
     * @param purchases The retrieved list of purchase objects from the Play billing service
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // Only the first purchase that is purchased or pending is notified. Later entries in
            // the same list are skipped.
            if (!purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    if (processPurchase(purchase)) {
                        break;
                    }
                }
            } else {
                // An OK result with an empty list is reported as pending, with a null object.
                NSNotificationCenter.defaultCenter().postNotification(PURCHASE_PENDING_NOTIFICATION, null);
            }
        } else {
            // User cancellation and errors both arrive here, with a null object and no response
            // code.
            NSNotificationCenter.defaultCenter().postNotification(PURCHASE_FAILED_NOTIFICATION, null);
        }
    }

    /** Callback method from calling billingClient.queryPurchasesAsync
     *
     * @param billingResult The result of the query
     * @param purchases The set of current purchases
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                         @NonNull List<Purchase> purchases) {
        // Query results go through the same path as live updates. An account with no purchases
        // therefore also posts PURCHASE_PENDING_NOTIFICATION with null.
        onPurchasesUpdated(billingResult, purchases);
        // Posted once both queries of queryPurchases() have answered: SubscriptionManager stops
        // handling purchases on it, so a subscription answered after the in-app query is still handled.
        if (--purchaseQueriesPending <= 0) {
            NSNotificationCenter.defaultCenter().postNotification(PURCHASES_QUERIED_NOTIFICATION, billingResult.getResponseCode());
        }
    }

    /**
     * Query the Play billing service for up-to-date product details.
     *
     * @param inAppSku List of In-App product SKUs to query
     * @param subscriptionSku List of Subscription product SKUs to query
     */
    public final void queryProductDetails(final ArrayList<String> inAppSku,
                                    final ArrayList<String> subscriptionSku) {
        // First query In-App products
        ArrayList<QueryProductDetailsParams.Product> products=new ArrayList<>();
        for(String sku : inAppSku) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsQueryResult) -> {
                    SkuProductWrapper.wrapProductDetails(productDetailsQueryResult.getProductDetailsList());
                    NSNotificationCenter.defaultCenter().postNotification(INVENTORY_UPDATED_NOTIFICATION, billingStatus);
                }
        );

        // Then query subscription products
        products=new ArrayList<>();
        for(String sku : subscriptionSku) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(products)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsQueryResult) -> {
                    SkuProductWrapper.wrapProductDetails(productDetailsQueryResult.getProductDetailsList());
                    NSNotificationCenter.defaultCenter().postNotification(INVENTORY_UPDATED_NOTIFICATION, billingStatus);
                }
        );
    }

    /**
     * Initiate a billing query for all products
     */
    public final void queryAllProducts() {
        // The SKU collections are copied into new ArrayLists to match the parameter types of
        // queryProductDetails.
        queryProductDetails(new ArrayList<>(SubscriptionManager.getInAppSKUsForBillingQueries()),
                new ArrayList<>(SubscriptionManager.getSubscriptionSKUsForBillingQueries()));
    }

    public void queryPurchases(boolean forceRequery) {
        // Does nothing until setup has succeeded. The in-app and subscription queries each answer
        // separately through onQueryPurchasesResponse.
        if (billingClient != null && billingReady) {
            purchaseQueriesPending = 2;
            // Query all in-app purchases
            QueryPurchasesParams queryPurchaseParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            billingClient.queryPurchasesAsync(queryPurchaseParams, this);

            // Query all current subscription purchases
            queryPurchaseParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();
            billingClient.queryPurchasesAsync(queryPurchaseParams, this);
        }
    }

    /**
     * Posts on every call, even when the status is unchanged.
     */
    public final void setBillingStatus(final BillingStatus status) {
        billingStatus = status;
        NSNotificationCenter.defaultCenter().postNotification(BILLING_STATUS_CHANGED_NOTIFICATION, billingStatus);
    }

    public interface SkuDetailsCallback {
        void onSkuDetailsLoaded(SkuProductWrapper productDetails);
    }

    public interface SkusDetailsCallback {
        void onSkusDetailsLoaded(List<SkuProductWrapper> productDetails);
    }

    /**
     * Results follow skuList order. Uncached SKUs are skipped, and duplicate SKUs yield duplicate
     * entries.
     */
    public final List<SkuProductWrapper> wrapSkuProducts(final List<String> skuList) {
        ArrayList<SkuProductWrapper> cachedSkuDetailsList = new ArrayList<>();
        for(String sku : skuList) {
            SkuProductWrapper skuProduct = SkuProductWrapper.get(sku);
            if (skuProduct!=null) {
                cachedSkuDetailsList.add(skuProduct);
            }
        }
        return cachedSkuDetailsList;
    }

    public enum BillingStatus {
        BILLING_INITIALIZING,
        BILLING_OK,
        BILLING_NOT_SUPPORTED;

        public static BillingStatus[] allStatuses() {
            // Same order as the declaration.
            return new BillingStatus[] {BILLING_INITIALIZING, BILLING_OK, BILLING_NOT_SUPPORTED};
        }
    }
}
