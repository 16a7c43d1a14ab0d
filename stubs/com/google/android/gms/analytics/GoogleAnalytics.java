package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics SDK's GoogleAnalytics, which Maven Central does not serve. It
 * hands out trackers whose hits are logged on the device; nothing goes over the network.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /**
     * Context is ignored here, unlike the real SDK.
     */
    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** Seconds between dispatches: the stand-in sends nothing over the network, so it has nothing to dispatch. */
    public void setLocalDispatchPeriod(int seconds)
    {
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker(trackingId);
    }
}
