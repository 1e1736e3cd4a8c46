/*
 * Builds a cart hit. The common parameters come first, then "scart=1&sccumul=0", then each added
 * product's parameters, numbered from 1 in the order the products were added.
 */
package com.pelsanex.eulerian.models;

import java.util.ArrayList;
import java.util.List;

public class EulerianCart extends EulerianProperties {

    protected EulerianCart(EulerianCart.Builder builder) {
        super(builder);
        // super(builder) wrote only the common parameters, so the cart part is joined on after an
        // "&".
        this.fullQueryString += "&" + builder.getFullQueryString();
    }

    public static class Builder extends EulerianProperties.Builder<EulerianCart.Builder> {

        private final List<Product> products = new ArrayList<>();

        public Builder(String path) {
            super(path);
        }

        public Builder addProduct(Product product) {
            products.add(product);
            return this;
        }

        @Override
        public EulerianCart build() {
            return new EulerianCart(this);
        }

        public String getFullQueryString() {
            // With two products this gives "scart=1&sccumul=0&prdr1=…&prdr2=…".
            String queryParameters = "scart=1&sccumul=0";
            int productNumber = 0;

            for(Product eulerianProduct : products) {
                productNumber++;
                queryParameters += "&" + eulerianProduct.getQueryParameters(productNumber);
            }

            return queryParameters;
        }
    }
}
