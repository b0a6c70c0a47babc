// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product read from its JSON: "productId", "type", and either "oneTimePurchaseOfferDetails"
 * {priceAmountMicros, priceCurrencyCode} or "subscriptionOfferDetails" [{pricingPhases: [...]}].
 */
public final class ProductDetails {
    private final String jsonString;
    private final JSONObject parsedJson;
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    /**
     * Only the id, type and offers are read; the library's ProductDetails also exposes the title,
     * name and description, which this stub does not have.
     */
    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        parsedJson = new JSONObject(jsonString);
        productId = parsedJson.getString("productId");
        productType = parsedJson.getString("type");
        JSONObject oneTime = parsedJson.optJSONObject("oneTimePurchaseOfferDetails");
        oneTimeOffer = oneTime == null ? null : new OneTimePurchaseOfferDetails(oneTime);
        JSONArray offers = parsedJson.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOffers = null;
        } else {
            subscriptionOffers = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOffers.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** Null when the product has no one-time offer (e.g. a subscription). */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /** Null when the product has no subscription offers (e.g. an in-app product). */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    /** The product's JSON sits between "', parsedJson=" and ", productId='" (callers parse it). */
    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + jsonString + "', parsedJson=" + parsedJson
                + ", productId='" + productId + "', productType='" + productType + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(JSONObject json) {
            priceAmountMicros = json.optLong("priceAmountMicros");
            priceCurrencyCode = json.optString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /**
     * The library's offer also has a base plan id, offer id, offer token and tags; this stub keeps
     * only the pricing phases.
     */
    public static final class SubscriptionOfferDetails {
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            pricingPhases = new PricingPhases(json.optJSONArray("pricingPhases"));
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; phases != null && i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * The library's phase also gives a formatted price, billing period, recurrence mode and
     * billing cycle count; this stub reads only the price in micros and the currency.
     */
    public static final class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(JSONObject json) {
            priceAmountMicros = json.optLong("priceAmountMicros");
            priceCurrencyCode = json.optString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
