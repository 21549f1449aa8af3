/*
 * Stand-in for Google Play Billing (not the library): what a billing flow is asked to buy.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParamsList;
    final String obfuscatedAccountId;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList, String obfuscatedAccountId) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> _productDetailsParamsList;
        private String _obfuscatedAccountId = "";

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            _productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            _obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * Builds with a null or empty product list, where Play Billing's build throws
         * IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(_productDetailsParamsList, _obfuscatedAccountId);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails _productDetails;
            private String _offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                _productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                _offerToken = offerToken;
                return this;
            }

            /**
             * Accepts a null ProductDetails, where Play Billing's build throws.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(_productDetails, _offerToken);
            }
        }
    }
}
