/*
 * Creates one Google Analytics tracker per TrackerName the first time it is asked for, passing the
 * constant's name to newTracker, and returns that same tracker on later calls. getTracker is
 * synchronized so that concurrent callers never create two trackers for one key.
 */
package com.pelbevio.ukrtv;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsSampleApp extends Application {

    public enum TrackerName {
        GLOBAL_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerId)
    {
        if (!mTrackers.containsKey(trackerId))
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(trackerId.name()));
        }
        return mTrackers.get(trackerId);
    }
}
