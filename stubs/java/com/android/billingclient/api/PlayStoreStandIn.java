// Stand-in for the Google Play Billing client (com.android.billingclient): the store's catalog and owned purchases, set up by the example or a test.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static, synchronized state shared by every BillingClient. By default the store is unpaid: a
 * purchase flow for a catalog product ends USER_CANCELED and nothing is owned.
 */
public final class PlayStoreStandIn {
    private static final Map<String, CatalogEntry> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paying;
    private static int orderCount;
    private static String packageName = "";

    private PlayStoreStandIn() {
    }

    /** Adds a product to the catalog, replacing any product with the same id. */
    public static synchronized void addProduct(String productId, String productType, String title,
            String formattedPrice, long priceMicros, String currencyCode) {
        catalog.put(productId, new CatalogEntry(productId, productType, title, formattedPrice, priceMicros, currencyCode));
    }

    /** When true, a purchase flow for a catalog product is paid and creates a purchase. */
    public static synchronized void setPaying(boolean paying) {
        PlayStoreStandIn.paying = paying;
    }

    /** Puts an unacknowledged purchase in the store; purchaseState 0 purchased, 1 cancelled, 2 refunded, 4 pending. */
    public static synchronized Purchase own(String productId, String productType, int purchaseState) {
        Purchase purchase = newPurchase(productId, productType, purchaseState);
        owned.add(purchase);
        return purchase;
    }

    /** A copy of the owned purchases, oldest first. */
    public static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned);
    }

    /** Clears the catalog and the owned purchases, and makes the store unpaid again. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        paying = false;
    }

    static synchronized void setPackageName(String packageName) {
        PlayStoreStandIn.packageName = packageName;
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            CatalogEntry entry = find(product.getProductId(), product.getProductType());
            if (entry != null) {
                details.add(new ProductDetails(entry.productId, entry.productType, entry.title,
                        entry.formattedPrice, entry.priceMicros, entry.currencyCode));
            }
        }
        return details;
    }

    static synchronized List<SkuDetails> skuDetails(List<String> skus, String type) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            CatalogEntry entry = find(sku, type);
            if (entry != null) {
                details.add(new SkuDetails(entry.productId, entry.productType, entry.title,
                        entry.formattedPrice, entry.priceMicros, entry.currencyCode));
            }
        }
        return details;
    }

    static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.getProductType().equals(productType)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    /** Marks the owned purchase acknowledged; false if no owned purchase has the token. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                owned.set(i, owned.get(i).acknowledge());
                return true;
            }
        }
        return false;
    }

    /** Removes the owned purchase; false if no owned purchase has the token. */
    static synchronized boolean consume(String purchaseToken) {
        return remove(purchaseToken);
    }

    /**
     * Ends a purchase flow and returns its response code. On OK the new purchase is owned and added
     * to bought; a subscription bought with an old token replaces the purchase holding that token.
     */
    static synchronized int buy(String productId, String productType, String oldPurchaseToken, List<Purchase> bought) {
        if (find(productId, productType) == null) {
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }
        if (BillingClient.ProductType.INAPP.equals(productType) && holds(productId)) {
            return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
        }
        if (!paying) {
            return BillingClient.BillingResponseCode.USER_CANCELED;
        }
        if (BillingClient.ProductType.SUBS.equals(productType) && oldPurchaseToken != null) {
            remove(oldPurchaseToken);
        }
        Purchase purchase = newPurchase(productId, productType, 0);
        owned.add(purchase);
        bought.add(purchase);
        return BillingClient.BillingResponseCode.OK;
    }

    private static CatalogEntry find(String productId, String productType) {
        CatalogEntry entry = productId != null ? catalog.get(productId) : null;
        return entry != null && entry.productType.equals(productType) ? entry : null;
    }

    /** True if a purchased (0) or pending (4) purchase of the product is owned. */
    private static boolean holds(String productId) {
        for (Purchase purchase : owned) {
            int state = purchase.getPurchaseState();
            if (purchase.getProductId().equals(productId) && (state == 0 || state == 4)) {
                return true;
            }
        }
        return false;
    }

    private static boolean remove(String purchaseToken) {
        Iterator<Purchase> iterator = owned.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getPurchaseToken().equals(purchaseToken)) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    private static Purchase newPurchase(String productId, String productType, int purchaseState) {
        orderCount++;
        String orderId = String.format(Locale.ROOT, "GPA.%04d-0000-0000-00000", orderCount);
        return new Purchase(orderId, packageName, productId, productType, System.currentTimeMillis(),
                purchaseState, false, UUID.randomUUID().toString());
    }

    private static final class CatalogEntry {
        private final String productId;
        private final String productType;
        private final String title;
        private final String formattedPrice;
        private final long priceMicros;
        private final String currencyCode;

        private CatalogEntry(String productId, String productType, String title, String formattedPrice,
                long priceMicros, String currencyCode) {
            this.productId = productId;
            this.productType = productType;
            this.title = title;
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }
    }
}
