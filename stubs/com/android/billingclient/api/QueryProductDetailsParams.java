/*
 * Stand-in for Google Play Billing (not the library): the products whose details are queried.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> _productList;

        public Builder setProductList(List<Product> productList) {
            _productList = productList;
            return this;
        }

        /**
         * Unlike Play Billing, which throws, this accepts a null, empty or mixed-type list.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(_productList);
        }
    }

    public static final class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String _productId;
            private String _productType;

            public Builder setProductId(String productId) {
                _productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                _productType = productType;
                return this;
            }

            /**
             * Unlike Play Billing, a missing id or type is not rejected.
             */
            public Product build() {
                return new Product(_productId, _productType);
            }
        }
    }
}
