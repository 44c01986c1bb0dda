// Stand-in for Play Billing's product-details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<String>();
        private String type;

        public Builder setSkusList(List<String> skusList) {
            skus = new ArrayList<String>(skusList);
            return this;
        }

        public Builder setType(String skuType) {
            type = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
