// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

import android.content.Context;
import java.util.ArrayList;

/**
 * Connects at once (OK) and answers every query synchronously, on the calling thread, from
 * BillingStore. A client that is not connected answers SERVICE_DISCONNECTED.
 */
public class BillingClient {
    /**
     * Only two of the library's response codes are defined here; the library also has codes such
     * as USER_CANCELED, ITEM_ALREADY_OWNED and ERROR, which this stub never returns.
     */
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    final PurchasesUpdatedListener listener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        return new Builder();
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Connects and answers OK; a closed client cannot reconnect and answers SERVICE_DISCONNECTED. */
    public void startConnection(BillingClientStateListener stateListener) {
        if (connectionState == ConnectionState.CLOSED) {
            stateListener.onBillingSetupFinished(result());
            return;
        }
        connectionState = ConnectionState.CONNECTED;
        BillingStore.connected(this);
        stateListener.onBillingSetupFinished(result());
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        BillingStore.disconnected(this);
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) {
        l.onBillingConfigResponse(result(), isReady() ? new BillingConfig(BillingStore.countryCode()) : null);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        l.onQueryPurchasesResponse(result(),
                isReady() ? BillingStore.purchases(params.productType) : new ArrayList<>());
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        l.onPurchaseHistoryResponse(result(), isReady() ? BillingStore.history(params.productType) : null);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        l.onProductDetailsResponse(result(),
                isReady() ? BillingStore.productDetails(params.productList) : new ArrayList<>());
    }

    private BillingResult result() {
        return isReady() ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Pending purchases must be enabled.");
            }
            // The library also throws here when no listener was set; this stub builds a client
            // with a null listener, which BillingStore.deliverPurchaseUpdate then skips.
            return new BillingClient(listener);
        }
    }
}
