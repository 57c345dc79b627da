/*
 * Exposes one BillingManager to Unity through static methods and returns its events as Unity
 * messages. Each of the three Init variants is gated by Validate and builds the manager via
 * CreateBuilder. CreateBuilder records the debug flag, creates a main-thread Handler, and wires in
 * the analytics manager, a UnityBillingListener and a payload builder that reads customPayload on
 * demand. Purchase, consume and update requests are posted to the main thread and return at once,
 * and their outcomes arrive later as listener events. Product and purchase queries run on the
 * caller's thread and return ';' and '|' separated strings.
 */
package com.beltatia.platform_unity.services.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tfg.libs.core.Logger;
import com.unity3d.player.UnityPlayer;
import com.beltatia.platform.services.purchases.BillingListener;
import com.beltatia.platform.services.purchases.BillingManager;
import com.beltatia.platform.services.purchases.BillingManagerBuilder;
import com.beltatia.platform.services.purchases.BillingManagerSettings;
import com.beltatia.platform.services.purchases.ConsumeInfo;
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider;
import com.beltatia.platform.services.purchases.PayloadBuilder;
import com.beltatia.platform.services.purchases.ProductInfo;
import com.beltatia.platform.services.purchases.ProductType;
import com.beltatia.platform.services.purchases.PurchaseInfo;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@SuppressWarnings("unused")
public class BillingWrapper {
    public static BillingManager instance;

    /**
     * Null until SetCustomPayload is called. The payload builder reads this field on every
     * request, so setting it either before or after Init works.
     */
    private static Map<String, String> customPayload;
    /**
     * Created by CreateBuilder. The Buy, Consume and Update methods post to it and throw
     * NullPointerException if no Init has run.
     */
    private static Handler handler;
    private static boolean debug;


    private static BillingManagerBuilder CreateBuilder(Activity activity, boolean debug) {
        BillingWrapper.debug = debug;
        // Bound to the main looper, so posted work runs on the UI thread whichever thread Unity
        // calls from.
        BillingWrapper.handler = new Handler(Looper.getMainLooper());
        if (BillingWrapper.debug) {
            Logger.setEnabled(true);
        }
        // AnalyticsWrapper.instance is read once here, so AnalyticsWrapper.Init has to run first
        // for the billing manager to get a non-null analytics manager.
        return (new BillingManagerBuilder(new BillingManagerSettings(activity, AnalyticsWrapper.instance, new UnityBillingListener()))).withPayloadBuilder(
                new PayloadBuilder() {
                    @Override
                    public Map<String, String> onPayloadRequested() {
                        return BillingWrapper.customPayload;
                    }
                }
        ).withDebug(debug);
    }

    private static boolean Validate() {
        // Checked before CreateBuilder, so a rejected second Init leaves debug and handler as they
        // were.
        if (instance != null){
            Logger.warn(BillingWrapper.class, "Already initialized");
            return false;
        }
        return true;
    }

    public static void Init(Activity activity, String key, String[] products,
                            String[] metadata, boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Google Billing");
        BillingManagerBuilder builder = CreateBuilder(activity, debug);
        // Arrays.asList throws NullPointerException on a null array, so products and metadata must
        // be non-null here, unlike the Xiaomi arrays.
        builder.withGoogle(key, Arrays.asList(metadata));
        builder.withProducts(Arrays.asList(products));
        instance = builder.build();
    }

    public static void InitAmazon(Activity activity, String[] products,
                                  String[] metadata, boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Amazon Billing");
        BillingManagerBuilder builder = BillingWrapper.CreateBuilder(activity, debug);
        builder.withAmazon();
        builder.withProducts(Arrays.asList(products));
        instance = builder.build();
    }

    public static void InitWithXiaomi(Activity activity, String appId, String appKey,
                                      String[] consumProds, String[] nonConsumProds, boolean debug) {
        if (!Validate()) return;

        Logger.log(activity, "Initializing Xiaomi Billing");
        BillingManagerBuilder builder = BillingWrapper.CreateBuilder(activity, debug);
        // Decoding runs after CreateBuilder. A malformed product string throws before instance is
        // assigned, which leaves handler and debug updated but still allows another Init attempt.
        builder.withXiaomi(appId, appKey,
                Arrays.asList(DecodeProductsArray(consumProds)),
                Arrays.asList(DecodeProductsArray(nonConsumProds)));
        instance = builder.build();
    }

    /**
     * Queries like this one run synchronously on the caller's thread and need a completed Init.
     */
    public static boolean IsAvailable() {
        return instance.checkIfBillingIsAvailable();
    }

    public static boolean IsPayingUser() {
        return instance.isPayingUser();
    }

    public static boolean IsOnFreeTrial() {
        return instance.isOnFreeTrial();
    }

    public static void SetCustomPayload(Map<String, String> customPayload) {
        BillingWrapper.customPayload = customPayload;
    }

    public static void SetCustomPlayerId(final String id) {
        // The id is captured, and the provider returns that same string on each request.
        instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
            @Override
            public String onCustomPlayerIdRequested() {
                return id;
            }
        });
    }

    public static void MarkPayingUser() {
        instance.setPayingUser(true);
    }

    public static void BuyProduct(
            final Activity activity,
            final String productId, final String gameLocation,
            final Map<String, String> customTrackingParams) {

        // Returns before the purchase starts. instance is read when the runnable runs on the main
        // thread, and the outcome reaches Unity through onPurchaseFinished.
        BillingWrapper.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestPurchase(productId, activity, gameLocation, customTrackingParams);
            }
        });
    }

    public static void BuySubscription(
            final Activity activity,
            final String productId, final String gameLocation,
            final Map<String, String> customTrackingParams,
            final String[] subscriptionIdsToReplace) {

        Log.d("Unity wrapper", "Calling buy subscription");
        BillingWrapper.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.requestSubscription(productId, activity, gameLocation,
                        customTrackingParams, subscriptionIdsToReplace);
            }
        });
    }

    public static void BuySubscription(
            final Activity activity,
            final String productId, final String gameLocation,
            final Map<String, String> customTrackingParams) {

        // Passes null for the subscriptions to replace.
        BuySubscription(activity, productId, gameLocation, customTrackingParams, null);
    }

    public static void Consume(final String productId) {
        BillingWrapper.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.consumeProduct(productId);
            }
        });
    }

    public static String GetProduct(String productId) {
        ProductInfo product = instance.getProduct(productId);
        // Null for an unknown id; otherwise the product's own builder string is returned
        // unchanged.
        if (product == null) return null;
        return product.toBuilderString();
    }

    public static String GetProductsList() {
        StringBuilder builder = new StringBuilder();

        List<ProductInfo> productsList = instance.getProductsList();

        Iterator<ProductInfo> iterator = productsList.iterator();
        while (iterator.hasNext()) {
            ProductInfo elem = iterator.next();
            // Each element is looked up again by its sku, and a null result is appended as the
            // text "null" by StringBuilder.
            String productStr = GetProduct(elem.getSku());
            builder.append(productStr);

            // The separator goes only between items: products a, b and c give "a|b|c", one product
            // gives just its string, and an empty list gives "".
            if (iterator.hasNext())
                builder.append("|");
        }

        return builder.toString();
    }

    public static String GetPurchase(String productId) {
        PurchaseInfo purchase = instance.getPurchase(productId);
        if (purchase == null) return null;

        // For example, sku "gems", order "A1" and token "t" give "gems;A1;t". A ';' inside any
        // field would shift the fields for a reader that splits on it.
        return purchase.getSku() + ";"
                + purchase.getOrderId() + ";"
                + purchase.getToken();
    }

    public static void UpdateProducts() {
        BillingWrapper.handler.post(new Runnable() {
            @Override
            public void run() {
                // Completion reaches Unity as onProductsUpdateFinished.
                instance.updateProductsList();
            }
        });
    }

    public static void UpdatePurchases() {
        BillingWrapper.handler.post(new Runnable() {
            @Override
            public void run() {
                // Completion reaches Unity as onPurchasesUpdateFinished.
                instance.updatePurchasesList();
            }
        });
    }

    public static void ResetSubscriptionExpirations() {
        instance.resetSubscriptionExpirations();
    }

    static class UnityBillingListener implements BillingListener {
        /**
         * Name of the Unity GameObject that UnitySendMessage targets. Each event string is the
         * method name called on it, with one string argument.
         */
        public static final String TARGET_CLASS = "TFGBillingManagerBinding";

        @Override
        public void onBillingStarted(final boolean success) {
            Logger.log(this, "onBillingStarted; success=%b", success);
            sendUnityEvent("onBillingStarted", Boolean.toString(success));
        }

        @Override
        public void onProductsUpdateFinished(final boolean success) {
            Logger.log(this, "onProductsUpdateFinished; success=%b", success);

            sendUnityEvent("onProductsUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            Logger.log(this, "onPurchasesUpdateFinished; success=%b", success);
            sendUnityEvent("onPurchasesUpdateFinished", Boolean.toString(success));
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
            Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);

            StringBuilder builder = new StringBuilder();
            // With purchase data the message has six fields, for example "gems;A1;t;false;0;"
            // followed by result.name(). Without purchase data, only the result name is sent.
            if (purchaseInfo != null) {
                builder.append(purchaseInfo.getSku()).append(';').append(purchaseInfo.getOrderId())
                        .append(';').append(purchaseInfo.getToken()).append(';').append(purchaseInfo.isSubscription())
                        .append(';').append(purchaseInfo.getSubscriptionExpireTime()).append(';');
            }

            builder.append(result.name());

            sendUnityEvent("onPurchaseFinished", builder.toString());
        }

        @Override
        public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
            Logger.log(this, "onConsumeFinished; productId=%s, orderId=%s success=%b", consumeInfo.getProductId(), consumeInfo.getOrderId(), success);

            // Three fields, for example "gems;A1;true".
            sendUnityEvent("onConsumeFinished", consumeInfo.getProductId() + ";" + consumeInfo.getOrderId() + ";" + success);
        }

        @Override
        public void onCancelProduct(String productId) {
            Logger.log(this, "onCancelProduct; productId=%s", productId);
            sendUnityEvent("onCancelProduct", productId);
        }

        @Override
        public void onRefundProduct(String productId) {
            Logger.log(this, "onRefundProduct; productId=%s", productId);
            sendUnityEvent("onRefundProduct", productId);
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
            StringBuilder builder = new StringBuilder();

            // Four fields, with no isSubscription and no trailing separator, unlike
            // onPurchaseFinished.
            builder.append(purchaseInfo.getSku()).append(';')
                    .append(purchaseInfo.getOrderId()).append(';')
                    .append(purchaseInfo.getToken()).append(';')
                    .append(purchaseInfo.getSubscriptionExpireTime());

            sendUnityEvent("onSubscriptionExpirationUpdated", builder.toString());
        }

        @Override
        public void onException(Exception throwable) {
            // Exceptions are only logged, and no message goes to Unity.
            Logger.warn(this, "onException", throwable);
        }

        private void sendUnityEvent(final String event, final String parameter) {
            // A new thread per event lets the callback return at once. Separate threads give no
            // ordering guarantee between consecutive events.
            ThreadFactory factory = Executors.defaultThreadFactory();
            Thread thread = factory.newThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(TARGET_CLASS, event, parameter);
                }
            });
            thread.start();
        }
    }

    // manage encoded products strings (for Xiaomi)
    private static ProductInfo DecodeProductString(String prodStr) {
        // String.split drops trailing empty fields. So "a;b;c" yields three fields and a
        // ProductInfo built from b, c, 0L, a, an empty string and IN_APP, while "a;b;" yields two
        // and throws. Fields past the third are ignored. ExceptionInInitializerError is an Error,
        // so catch blocks for Exception do not stop it.
        String[] fields = prodStr.split(";");
        if (fields.length < 3) {
            throw new ExceptionInInitializerError("Wrong product string for xiaomi");
        }

        return new ProductInfo(fields[1], fields[2], 0L, fields[0], "", ProductType.IN_APP);
    }

    private static ProductInfo[] DecodeProductsArray(String[] prodStrs) {
        // A null array counts as no products, so a Xiaomi list can be empty instead of throwing.
        if (prodStrs == null) {
            return new ProductInfo[0];
        }

        ProductInfo[] res = new ProductInfo[prodStrs.length];
        for (int i = 0; i < prodStrs.length; ++i) {
            res[i] = DecodeProductString(prodStrs[i]);
        }

        return res;
    }

    public static void logOnMiCenter()
    {
        // Delegates to the manager and needs a completed Init.
        instance.logOnMiCenter();
    }
}
