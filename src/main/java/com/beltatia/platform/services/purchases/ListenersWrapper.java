/*
 * Fans out every billing callback to a set of registered listeners, so one BillingListener slot
 * can feed several consumers. add and remove change the HashSet, and each callback loops over it
 * and forwards the same arguments to each member in the set's unspecified order.
 */
package com.beltatia.platform.services.purchases;

import com.tfg.libs.core.Logger;

import java.util.HashSet;
import java.util.Set;

public class ListenersWrapper implements BillingListener {

    /**
     * Listeners equal by equals/hashCode are stored once. Callbacks must not add or remove
     * listeners while a dispatch loop runs, because changing a HashSet during iteration makes its
     * iterator throw ConcurrentModificationException.
     */
    private final Set<BillingListener> listeners;

    public ListenersWrapper() {
        listeners = new HashSet<BillingListener>();
    }

    public void add(BillingListener listener) {
        // A null is logged and dropped, so the dispatch loops never meet a null element.
        if(listener == null) {
            Logger.log(this, "Tried to add a null listener");
            return;
        }
        listeners.add(listener);
    }

    public boolean remove(BillingListener listener) {
        // Returns true only when a non-null listener was actually registered; a null or unknown
        // listener leaves the set unchanged and gives false.
        if(listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
            return true;
        }
        return false;
    }


    @Override
    public void onProductsUpdateFinished(boolean success) {
        // An exception thrown by one listener ends the loop, so listeners later in iteration order
        // miss that event.
        for (BillingListener listener : listeners) {
            listener.onProductsUpdateFinished(success);
        }
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        for (BillingListener listener : listeners) {
            listener.onPurchasesUpdateFinished(success);
        }
    }

    @Override
    public void onBillingStarted(boolean success) {
        for (BillingListener listener : listeners) {
            listener.onBillingStarted(success);
        }
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        for (BillingListener listener : listeners) {
            listener.onPurchaseFinished(purchaseInfo, result);
        }
    }

    @Override
    public void onConsumeFinished(ConsumeInfo consumeInfo, boolean success) {
        for (BillingListener listener : listeners) {
            listener.onConsumeFinished(consumeInfo, success);
        }
    }

    @Override
    public void onCancelProduct(String productId) {
        for (BillingListener listener : listeners) {
            listener.onCancelProduct(productId);
        }
    }

    @Override
    public void onRefundProduct(String productId) {
        for (BillingListener listener : listeners) {
            listener.onRefundProduct(productId);
        }
    }

    @Override
    public void onException(Exception throwable) {
        for (BillingListener listener : listeners) {
            listener.onException(throwable);
        }
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        for (BillingListener listener : listeners) {
            listener.onSubscriptionExpirationUpdated(purchaseInfo);
        }
    }
}
