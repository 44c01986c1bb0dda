/*
 * Keeps one store purchase's product id, signed JSON and signature; package classes read the
 * fields directly.
 */
package com.solrodex.sgp.billing;

/**
 * 購入情報（ストアが署名したJSONと署名）
 */
public class Purchase {
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}
}
