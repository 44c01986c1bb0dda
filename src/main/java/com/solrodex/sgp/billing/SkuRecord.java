/*
 * Plain mutable record tying a product id to a coin count, price and status. toString renders it
 * as a query-style string such as "sku=a&coin=10&price=120&status=9" and leaves out is_free.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;

import java.util.Locale;

public class SkuRecord {
    public String sku = null;    // 商品ID (product_id)
    public int coin = 0;          // コイン数
    public int price = 0;         // 支払額
    public int status = 9;        // ステータス
    public boolean is_free = false; // 無料フラグ

    @SuppressLint("DefaultLocale")
	@Override
    public String toString() {
        return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d", sku, coin, price, status);
    }
}
