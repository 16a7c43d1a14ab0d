package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics SDK's Tracker: send records each hit with the tracker's
 * current screen name in the device log (tag "GAv4"); nothing goes over the network.
 */
public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId)
    {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    /**
     * Reads only "&t"; the real tracker sends every parameter.
     */
    public void send(Map<String, String> params)
    {
        Log.i("GAv4", trackingId + " " + params.get("&t") + ": " + screenName);
    }
}
