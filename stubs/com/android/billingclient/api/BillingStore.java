// Stands in for Play Billing's API: the Play Store's billing service is absent here, so this
// in-memory store is what every BillingClient answers from. It holds nothing (the user has paid
// for nothing) until a test's own call adds products, purchases or history.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingStore {
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Object[]> purchases = new ArrayList<>(); // {type, Purchase}
    private static final List<Object[]> history = new ArrayList<>(); // {type, PurchaseHistoryRecord}
    private static final List<BillingClient> clients = new ArrayList<>(); // connected clients
    private static String countryCode = "";

    private BillingStore() {
    }

    /** Forgets products, purchases, history and country, and closes every connected client. */
    public static void reset() {
        List<BillingClient> open;
        synchronized (BillingStore.class) {
            products.clear();
            purchases.clear();
            history.clear();
            countryCode = "";
            open = new ArrayList<>(clients);
        }
        for (BillingClient client : open) {
            client.endConnection();
        }
    }

    public static synchronized void setCountryCode(String code) {
        countryCode = code == null ? "" : code;
    }

    /**
     * Adds a product of type "subs" or "inapp" (BillingClient.ProductType). For "inapp" the first
     * price is its one-time offer; for "subs" the prices are the pricing phases, in order, of its
     * one offer. With no price the product has no offer details.
     */
    public static synchronized ProductDetails addProduct(String productId, String productType,
            String currencyCode, long... priceMicros) {
        try {
            JSONObject json = new JSONObject().put("productId", productId).put("type", productType);
            JSONArray phases = new JSONArray();
            for (long micros : priceMicros) {
                phases.put(new JSONObject().put("priceAmountMicros", micros).put("priceCurrencyCode", currencyCode));
            }
            if (priceMicros.length > 0 && BillingClient.ProductType.SUBS.equals(productType)) {
                json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject().put("pricingPhases", phases)));
            } else if (priceMicros.length > 0) {
                json.put("oneTimePurchaseOfferDetails", phases.getJSONObject(0));
            }
            ProductDetails details = new ProductDetails(json.toString());
            products.add(details);
            return details;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds an active (owned) purchase; originalJson holds "orderId", "productId", ... */
    public static synchronized Purchase addPurchase(String productType, String originalJson) {
        Purchase purchase = purchase(originalJson);
        purchases.add(new Object[] {productType, purchase});
        return purchase;
    }

    /** Adds a purchase history record; originalJson holds "productId", "purchaseToken", ... */
    public static synchronized PurchaseHistoryRecord addHistoryRecord(String productType, String originalJson) {
        try {
            PurchaseHistoryRecord record = new PurchaseHistoryRecord(originalJson, "");
            history.add(new Object[] {productType, record});
            return record;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * As when the user buys: hands OK and these purchases to the PurchasesUpdatedListener of every
     * connected client that has one, on the calling thread. Adds nothing to the store. Returns how
     * many listeners were called.
     */
    public static int deliverPurchaseUpdate(String... originalJsons) {
        List<Purchase> update = new ArrayList<>();
        for (String json : originalJsons) {
            update.add(purchase(json));
        }
        List<BillingClient> open;
        synchronized (BillingStore.class) {
            open = new ArrayList<>(clients);
        }
        int called = 0;
        for (BillingClient client : open) {
            if (client.listener != null) {
                client.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                        new ArrayList<>(update));
                called++;
            }
        }
        return called;
    }

    static synchronized String countryCode() {
        return countryCode;
    }

    static synchronized List<Purchase> purchases(String productType) {
        return ofType(purchases, productType);
    }

    static synchronized List<PurchaseHistoryRecord> history(String productType) {
        return ofType(history, productType);
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : products) {
            for (QueryProductDetailsParams.Product product : wanted) {
                if (details.getProductId().equals(product.productId)
                        && details.getProductType().equals(product.productType)) {
                    found.add(details);
                    break;
                }
            }
        }
        return found;
    }

    static synchronized void connected(BillingClient client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    static synchronized void disconnected(BillingClient client) {
        clients.remove(client);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> ofType(List<Object[]> entries, String productType) {
        List<T> found = new ArrayList<>();
        for (Object[] entry : entries) {
            if (entry[0].equals(productType)) {
                found.add((T) entry[1]);
            }
        }
        return found;
    }

    private static Purchase purchase(String originalJson) {
        try {
            return new Purchase(originalJson, "");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
