/*
 * Events are kept in a list; real Flurry reports them to its servers.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Flurry analytics SDK: it keeps the events and whether a session is open, for the tests. */
public final class FlurryAgent {
    public static final List<String> events = new ArrayList<>();
    public static boolean sessionOpen;
    private static String apiKey;
    private static boolean logEnabled;

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void onStartSession(Context context) {
        sessionOpen = true;
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
    }

    public static void logEvent(String eventName) {
        events.add(eventName);
        Log.i("Flurry", "Event " + eventName + " (" + apiKey + ")");
    }
}
