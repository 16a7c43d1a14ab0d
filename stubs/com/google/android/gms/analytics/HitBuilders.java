package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics SDK's HitBuilders: builds a hit's parameters. */
public class HitBuilders {

    public static class AppViewBuilder {

        /**
         * Only the hit type is set; real builders have setters.
         */
        public Map<String, String> build()
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
