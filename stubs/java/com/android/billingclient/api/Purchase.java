// Stand-in for the Google Play Billing client (com.android.billingclient): one purchase the store holds, as a fixed snapshot.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private static final String SIGNATURE = "stand-in";

    private final String orderId;
    private final String packageName;
    private final String productId;
    private final String productType;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean acknowledged;
    private final String purchaseToken;

    /** purchaseState is the raw JSON value: 0 purchased, 1 cancelled, 2 refunded, 4 pending. */
    Purchase(String orderId, String packageName, String productId, String productType, long purchaseTime,
            int purchaseState, boolean acknowledged, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.productType = productType;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
        this.purchaseToken = purchaseToken;
    }

    public String getOriginalJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("developerPayload", "");
            json.put("purchaseToken", purchaseToken);
            json.put("autoRenewing", isAutoRenewing());
            json.put("acknowledged", acknowledged);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always the same fixed string in this stub, while the real Google Play Billing Purchase gives
     * the signature the store sent with the purchase.
     */
    public String getSignature() {
        return SIGNATURE;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    /** Only a subscription that is still purchased renews. */
    public boolean isAutoRenewing() {
        return BillingClient.ProductType.SUBS.equals(productType) && purchaseState == 0;
    }

    String getProductId() {
        return productId;
    }

    String getProductType() {
        return productType;
    }

    /**
     * Package-private and raw here, while the real getPurchaseState is public and maps the raw
     * value to PurchaseState constants.
     */
    int getPurchaseState() {
        return purchaseState;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    /** The same purchase, marked acknowledged. */
    Purchase acknowledge() {
        return new Purchase(orderId, packageName, productId, productType, purchaseTime, purchaseState, true, purchaseToken);
    }
}
