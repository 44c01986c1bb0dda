// Stand-in for Firebase Analytics: keeps each event it is given, as "name parameters".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    public static final List<String> loggedEvents = new ArrayList<String>();

    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String AFFILIATION = "affiliation";
        public static final String CURRENCY = "currency";
        public static final String ITEMS = "items";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String PURCHASE = "purchase";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Only appends to loggedEvents, unlike Firebase Analytics, which queues the event for upload.
     */
    public void logEvent(String name, Bundle params) {
        loggedEvents.add(name + " " + params);
    }
}
