package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics library's tracker, which no registry serves. It sends nothing: each
 * hit is logged under the tag "GoogleAnalyticsTracker".
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    private String accountId;

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * dispatchPeriod only reaches the log here, while the real tracker sends its queued hits on
     * that period in seconds.
     */
    public void start(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
        Log.i(TAG, "start " + accountId + ", dispatch every " + dispatchPeriod + " s");
    }

    public void trackPageView(String pageUrl) {
        Log.i(TAG, accountId + " page " + pageUrl);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, accountId + " event " + category + "/" + action + "/" + label + "/" + value);
    }
}
