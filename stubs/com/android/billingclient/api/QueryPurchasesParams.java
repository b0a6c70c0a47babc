// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * The library throws when no product type is set; this stub keeps null, and a null type
         * matches no stored purchase.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
