// Stand-in for the Adjust SDK (attribution service): keeps the events and push token it is given.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();
    public static String pushToken;

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
    }

    public static void setPushToken(String token, Context context) {
        pushToken = token;
    }
}
