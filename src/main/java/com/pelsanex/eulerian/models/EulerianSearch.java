/*
 * Builds a search hit. After the common parameters it appends a fixed event name and two key/data
 * pairs carrying the search keywords and the result value.
 */
package com.pelsanex.eulerian.models;

public class EulerianSearch extends EulerianProperties {

    protected EulerianSearch(EulerianSearch.Builder builder) {
        super(builder);
        this.fullQueryString += "&" + builder.getFullQueryString();
    }

    public static class Builder extends EulerianProperties.Builder<EulerianSearch.Builder> {

        private String keywords;
        private String result;

        public Builder(String path, String keywords, String result) {
            super(path);
            this.keywords = keywords;
            this.result = result;
        }

        @Override
        public EulerianSearch build() {
            return new EulerianSearch(this);
        }

        public String getFullQueryString() {
            // Keywords "shoes" and result "12" give
            // "eise=recherche_produit&eisk0=motcle&eisd0=shoes&eisk1=results&eisd1=12"; both
            // values are inserted as given.
            String queryParameters = "eise=recherche_produit";
            queryParameters += "&eisk0=motcle";
            queryParameters += "&eisd0=" + keywords;
            queryParameters += "&eisk1=results";
            queryParameters += "&eisd1=" + result;
            return queryParameters;
        }
    }
}
