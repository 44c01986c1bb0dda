// Stand-in for the Facebook SDK's app-events logger: keeps each event it is given, as "name" or
// "name value".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    /**
     * Events only gather in this static list, unlike the Facebook SDK, which uploads them.
     */
    public static final List<String> loggedEvents = new ArrayList<String>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        loggedEvents.add(eventName + " " + valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        loggedEvents.add("purchase " + purchaseAmount + " " + currency);
    }
}
