/*
 * Builds a product-view hit: the common parameters followed directly by each added product's
 * parameters, numbered from 1.
 */
package com.pelsanex.eulerian.models;

import java.util.ArrayList;
import java.util.List;

public class EulerianProduct extends EulerianProperties {

    protected EulerianProduct(EulerianProduct.Builder builder) {
        super(builder);
        // super(builder) set only the common parameters; the product part is appended after them.
        // Each product entry already starts with "&".
        this.fullQueryString += builder.getFullQueryString();
    }

    public static class Builder extends EulerianProperties.Builder<EulerianProduct.Builder> {

        private final List<Product> products = new ArrayList<>();

        public Builder(String path) {
            super(path);
        }

        @Override
        public EulerianProduct build() {
            return new EulerianProduct(this);
        }

        public Builder addProduct(Product p) {
            products.add(p);
            return this;
        }

        public String getFullQueryString() {
            // With no products the result is "", so the object carries only the common parameters.
            // With one product it is "&prdr1=…&prdp1d1=…".
            String queryParameters = "";
            int productNumber = 0;

            for(Product eulerianProduct : products) {
                productNumber++;
                queryParameters += "&" + eulerianProduct.getQueryParameters(productNumber);
            }

            return queryParameters;
        }
    }
}
