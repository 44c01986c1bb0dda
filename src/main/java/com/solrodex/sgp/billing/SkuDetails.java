/*
 * Holds one product's listing fields, filled in one of three ways: by parsing a JSON string, by
 * copying from a Play Billing library SkuDetails, or directly from values. The fields are
 * package-visible, so other billing classes can read them without the getters.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
	String mItemType;
    String mSku;
    
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;

    /**
     * Defaults the item type to "inapp".
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    /**
     * optString turns missing keys into empty strings; malformed JSON throws JSONException.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    /**
     * mJson stays null here and in the value constructor, so toString then prints
     * "SkuDetails:null".
     */
    public SkuDetails(String type, com.android.billingclient.api.SkuDetails skuDetails) {
        mItemType = type;
        mJson = null;
        mSku = skuDetails.getSku();
        mType = skuDetails.getType();
        mPrice = skuDetails.getPrice();
        mTitle = skuDetails.getTitle();
        mDescription = skuDetails.getDescription();
    }

    public SkuDetails(String type, String sku, String skuType, String price, String title, String description) {
        mItemType = type;
        mJson = null;
        mSku = sku;

        mType = skuType;
        mPrice = price;
        mTitle = title;
        mDescription = description;
    }


    public String getDescription() { return mDescription; }

    public String getPrice() { return mPrice; }

    public String getSku() { return mSku; }

    public String getTitle() { return mTitle; }

    public String getType() { return mType; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
