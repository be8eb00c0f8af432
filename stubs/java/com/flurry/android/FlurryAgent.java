/*
 * Stand-in for the Flurry analytics library, which no registry serves: it logs the sessions and
 * events it is sent under the tag "FlurryAgent" instead of sending them to the service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "startSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "endSession");
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }
}
