// Stand-in for the Google Play Billing client (com.android.billingclient): the client the app talks to, answered by PlayStoreStandIn.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * The purchase flow result is posted to the main looper after launchBillingFlow returns, like a
 * purchase screen; every other answer is given at once on the calling thread.
 */
public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Becomes ready at once and never reports a disconnect, unlike the real client, which binds to
     * the Play Store service asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Only these two features are reported as supported; the real client gets its answer from the
     * connected Play Store.
     */
    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.PRODUCT_DETAILS.equals(feature) || FeatureType.SUBSCRIPTIONS.equals(feature)) {
            return result(BillingResponseCode.OK);
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductId();
        String productType = params.getProductType();
        String oldPurchaseToken = params.getOldPurchaseToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            List<Purchase> bought = new ArrayList<>();
            int responseCode = PlayStoreStandIn.buy(productId, productType, oldPurchaseToken, bought);
            purchasesUpdatedListener.onPurchasesUpdated(result(responseCode), bought);
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean held = PlayStoreStandIn.acknowledge(params.getPurchaseToken());
        listener.onAcknowledgePurchaseResponse(result(held ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean held = PlayStoreStandIn.consume(params.getPurchaseToken());
        listener.onConsumeResponse(result(held ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = PlayStoreStandIn.ownedOfType(params.getProductType());
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = PlayStoreStandIn.productDetails(params.getProductList());
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), details);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = PlayStoreStandIn.skuDetails(params.getSkusList(), params.getType());
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    private static BillingResult result(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.USER_CANCELED:
                return new BillingResult(responseCode, "The user canceled the purchase.");
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return new BillingResult(responseCode, "The product is not in the catalog.");
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return new BillingResult(responseCode, "The product is already owned.");
            case BillingResponseCode.ITEM_NOT_OWNED:
                return new BillingResult(responseCode, "No owned purchase has this token.");
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return new BillingResult(responseCode, "The feature is not supported.");
            default:
                return new BillingResult(responseCode, "");
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener purchasesUpdatedListener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Pending purchases are always allowed by the stand-in. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        public BillingClient build() {
            if (purchasesUpdatedListener == null) {
                throw new IllegalStateException("setListener must be called before build");
            }
            PlayStoreStandIn.setPackageName(context.getPackageName());
            return new BillingClient(purchasesUpdatedListener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "productDetails";
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }
}
