/*
 * Reports whether the device has a connected active network through ConnectivityManager. A missing
 * service, no active network or any exception all give false.
 */
package com.solrodex.sgp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * SG-Poket ネットワーク関係関数
 *
 */
public final class SgpNetworkUtils {
    final static String TAG = "SgpNetworkUtils";

    /**
     * ネットワーク接続チェック
     * @param ctx   アプリケーションコンテキスト
     * @return  接続可能かどうか
     */
    public static boolean isConnected(Context ctx) {
        boolean ret = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    // Only a network that is actually connected counts, not one that is still
                    // connecting.
                    ret = info.isConnected();
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
}
