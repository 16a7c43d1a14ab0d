package com.pelbevio.ukrtv;

import android.app.Activity;
import android.os.Bundle;

/**
 * A plain stand-in for the ad network's full-screen ad, which is not rebuilt here: the screen
 * starts and closes itself at once.
 */
public class ShowAds extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Finishing in onCreate means the screen never shows. The app returns to the activity that
        // started it.
        finish();
    }
}
