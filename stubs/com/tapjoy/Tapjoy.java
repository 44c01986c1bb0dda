// Stand-in for the Tapjoy SDK (offer-wall ad service): connects to nothing outside this machine; it
// keeps the key, flags, user id and activity it is given, and hands out placements.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    private static boolean connected;
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();
    public static String sdkKey;
    public static Hashtable<String, Object> connectFlags;
    public static String userId;
    public static boolean debugEnabled;
    public static Activity activity;

    public static boolean isConnected() {
        return connected;
    }

    public static boolean connect(Context context, String key, Hashtable<String, Object> flags, TJConnectListener listener) {
        sdkKey = key;
        connectFlags = flags;
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static void setUserID(String id, TJSetUserIDListener listener) {
        userId = id;
        listener.onSetUserIDSuccess();
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void optOutAdvertisingID(Context context, boolean optOut) {
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }
}
