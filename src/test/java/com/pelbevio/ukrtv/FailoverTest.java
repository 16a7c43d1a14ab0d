/*
 * Robolectric test with the local TV server listening only on mirror one's address, so requests to
 * the main host fail. It starts MainActivity and waits until the first section's grid shows four
 * cells. It then checks the first cell's name and that mirror one received the first section's
 * POST.
 */
package com.pelbevio.ukrtv;

import static com.pelbevio.ukrtv.TvServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main TV host is down and mirror one is up. */
@RunWith(RobolectricTestRunner.class)
public class FailoverTest {

    @ClassRule
    public static final TvServerRule mirrorOne = new TvServerRule("127.0.0.2");

    @Test
    public void sectionGridComesFromMirrorOneWhenTheMainHostIsDown() throws InterruptedException
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) ServerRequestsTest.page(activity, 0).findViewById(R.id.gridView1);
        waitFor(() -> grid.getChildCount() == 4);

        assertEquals("1. Перший", ServerRequestsTest.cellName(grid, 0));
        assertTrue(mirrorOne.requests().contains("POST tv-mirror-one.example/ukr_android.php?v=1&show=free&item=1"));
    }
}
