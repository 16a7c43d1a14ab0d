/*
 * Robolectric tests of MainActivity with no TV server running. They cover the six section titles
 * and the start-up analytics hit, when the ShowAds activity starts, the options menu's intents and
 * rate dialog, and the order of hosts the section request tries. Analytics hits are read back from
 * Robolectric's log under the GAv4 tag, and server attempts under the LOG tag.
 */
package com.pelbevio.ukrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The app's start, its full-screen ad and its menu; the TV server is down here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Collects every message logged under GAv4, where the tests find analytics screen views.
     * ServerRequestsTest reuses it.
     */
    static List<String> hits()
    {
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            hits.add(item.msg);
        return hits;
    }

    @Test
    public void startShowsSixTitledSectionsAndSendsTheHelloHit()
    {
        PagerAdapter pages = start().mViewPager.getAdapter();

        String[] titles = {"ОСНОВНЫЕ", "СПОРТ", "КИНО", "ДЛЯ ДЕТЕЙ", "МУЗЫКА", "НОВОСТИ"};
        assertEquals(titles.length, pages.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], pages.getPageTitle(i));
        assertTrue(hits().contains("GLOBAL_TRACKER screenview: Привет v1.1"));
    }

    @Test
    public void fullScreenAdShowsOnFirstStartOnlyAndOnResumeAfterItsWindow()
    {
        MainActivity first = start();
        // Robolectric gives each test fresh preferences, so this is the app's first start and
        // ShowAds must be the first activity started.
        assertEquals(ShowAds.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        MainActivity again = start();
        // A second start in the same test, right after the ad, must start no activity.
        assertNull(shadowOf(again).getNextStartedActivity());

        // 2000 s ago: inside the start's 3660 s window, past the resume's 1400 s one.
        long now = System.currentTimeMillis() / 1000;
        // Stores the ad time as epoch seconds, to match the division by 1000 above, under the
        // preferences file and key the activity is expected to read.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putLong("iShowsFull", now - 2000).commit();
        MainActivity resumed = start();
        Intent ad = shadowOf(resumed).getNextStartedActivity();
        assertEquals(ShowAds.class.getName(), ad.getComponent().getClassName());
        // Only one ad is expected. The start check is still inside its window, so only the resume
        // check fires.
        assertNull(shadowOf(resumed).getNextStartedActivity());
    }

    @Test
    public void menuItemsOpenTheirPagesAndTheRateDialog()
    {
        MainActivity activity = start();
        // Drops intents queued by start, such as the ad, so that getNextStartedActivity below sees
        // only the menu's intents.
        shadowOf(activity).clearNextStartedActivities();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        String[] opened = {"http://tv-main.example/getapp.php?v=1", "http://tv-main.example/getapp.php?v=1",
                "http://tv-main.example/getapp.php?v=1", "http://vk.com/example_group"};
        // Five items: the first four open web pages in this order, and the fifth opens the rate
        // dialog.
        assertEquals(5, menu.size());
        for (int i = 0; i < opened.length; i++)
        {
            assertTrue(activity.onOptionsItemSelected(menu.getItem(i)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(opened[i], intent.getDataString());
        }
        assertTrue(hits().contains("GLOBAL_TRACKER screenview: Скачать приложение"));

        activity.onOptionsItemSelected(menu.getItem(4));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate), shadowOf(rate).getTitle().toString());
        assertEquals(activity.getString(R.string.rate_text), shadowOf(rate).getMessage().toString());
        assertEquals(activity.getString(R.string.no), rate.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Clicking No closes the dialog without starting anything. Idling the main looper runs the
        // click's queued work before the checks.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onOptionsItemSelected(menu.getItem(4));
        rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.yes), rate.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.pelbevio.ukrtv", shadowOf(activity).getNextStartedActivity().getDataString());

        // IDM_CHECKNEW is not among the five created items, yet the activity still handles it. An
        // unknown id such as 1 returns false.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.IDM_CHECKNEW)));
        assertEquals("http://app-updates.example/android/checkupdate.php?v=1",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(1)));
    }

    @Test
    public void sectionGridTriesMainHostMirrorsAndMainAgainThenStops() throws InterruptedException
    {
        start();
        final List<String> tries = new ArrayList<String>();
        // Rebuilds the list on each poll from the LOG lines for the first section's URL, keeping
        // only the part before the script path, until four tries appear.
        TvServerRule.waitFor(() -> {
            tries.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LOG"))
                if (item.msg.startsWith("https://") && item.msg.endsWith("&item=1"))
                    tries.add(item.msg.substring(0, item.msg.indexOf("/ukr_android.php")));
            return tries.size() >= 4;
        });
        Thread.sleep(500);
        assertEquals(List.of("https://tv-main.example", "https://tv-mirror-one.example",
                "https://tv-mirror-two.example", "https://tv-main.example"), tries);
    }
}
