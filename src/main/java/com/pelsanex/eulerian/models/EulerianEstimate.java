/*
 * Builds an estimate hit. The query string holds the common parameters, then "estimate=1" with
 * ref, type and amount, then the products numbered from 1. The reference, type and amount can be
 * given to the constructor or set afterwards. They are read only when build() runs, so setters
 * must be called before it.
 */
package com.pelsanex.eulerian.models;

import java.util.ArrayList;
import java.util.List;

public class EulerianEstimate extends EulerianProperties {

    protected EulerianEstimate(EulerianEstimate.Builder builder) {
        super(builder);
        // super(builder) wrote only the common parameters, so the estimate part follows an "&".
        this.fullQueryString += "&" + builder.getFullQueryString();
    }

    public static class Builder extends EulerianProperties.Builder<EulerianEstimate.Builder> {

        private static final String KEY_REFERENCE = "ref";
        private static final String KEY_TYPE = "type";
        private static final String KEY_AMOUNT = "amount";

        private final List<Product> products = new ArrayList<>();
        private String reference;
        private String type;
        private Integer amount;

        public Builder(String path) {
            super(path);
        }

        public Builder(String path, String reference, String type, Integer amount) {
            super(path);
            this.reference = reference;
            this.type = type;
            this.amount = amount;
        }

        public Builder addProduct(Product product) {
            products.add(product);
            return this;
        }

        @Override
        public EulerianEstimate build() {
            return new EulerianEstimate(this);
        }

        /**
         * The setters return void, so unlike addProduct they cannot be chained.
         */
        public void setReference(String reference) {
            this.reference = reference;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setAmount(Integer amount) {
            this.amount = amount;
        }

        public String getFullQueryString() {
            String queryParameters = "estimate=1";

            // Values are concatenated as given, and an unset field appears as the literal text
            // "null".
            queryParameters += "&" + KEY_REFERENCE + "=" + reference;
            queryParameters += "&" + KEY_TYPE + "=" + type;
            // Example: ref "Q1", type "web", amount 100 gives
            // "estimate=1&ref=Q1&type=web&amount=100", and then "&prdr1=…" for a first product.
            queryParameters += "&" + KEY_AMOUNT + "=" + amount;

            int productNumber = 0;

            for(Product eulerianProduct : products) {
                productNumber++;
                queryParameters += "&" + eulerianProduct.getQueryParameters(productNumber);
            }

            return queryParameters;
        }
    }
}
