/*
 * Robolectric tests against the local TV server on 127.0.0.1. Each test starts MainActivity and
 * uses TvServerRule.waitFor to let the app's background work show. It then checks views, started
 * intents, analytics hits and the server's request log. page, cellName and iconLoaded are shared
 * helpers that FailoverTest also uses.
 */
package com.pelbevio.ukrtv;

import static com.pelbevio.ukrtv.TvServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The TV server's answers and what they show: section grids, the player tap, banners and the promo dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

    @ClassRule
    public static final TvServerRule server = new TvServerRule("127.0.0.1");

    private MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears intents from start-up, such as the ad, so each test's getNextStartedActivity sees
        // only what its own actions start.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** The view of the section page at index page (0 is the first). */
    static View page(MainActivity activity, int page)
    {
        // Looks the fragment up by the tag format that FragmentPagerAdapter gives its pages,
        // android:switcher:<pager id>:<index>.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    static String cellName(GridView grid, int position)
    {
        // Reads a laid-out child, so position must be below getChildCount rather than the
        // adapter's count.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.textView1)).getText().toString();
    }

    static boolean iconLoaded(ImageView view)
    {
        // An icon counts as loaded once the view has a drawable not made from photo_no, the
        // placeholder that ImageLoader sets first.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.photo_no;
    }

    @Test
    public void sectionGridsShowTheirChannelsNumberedWithTheirIcons() throws InterruptedException
    {
        MainActivity activity = start();
        final GridView first = (GridView) page(activity, 0).findViewById(R.id.gridView1);
        final GridView second = (GridView) page(activity, 1).findViewById(R.id.gridView1);
        // Waits for both grids to fill and for the fourth cell's icon to replace the placeholder.
        waitFor(() -> first.getChildCount() == 4 && second.getChildCount() == 3
                && iconLoaded((ImageView) first.getChildAt(3).findViewById(R.id.imageView1)));

        assertEquals("1. Перший", cellName(first, 0));
        assertEquals("4. ICTV", cellName(first, 3));
        assertEquals("1. Футбол 1", cellName(second, 0));
        // The first section is requested by POST with item=1. Icons are fetched by GET, with the
        // section and the 1-based channel index in the path.
        assertTrue(server.requests().contains("POST tv-main.example/ukr_android.php?v=1&show=free&item=1"));
        assertTrue(server.requests().contains("GET tv-main.example/icon/1-4.png"));
    }

    @Test
    public void tappingACellOpensThePlayerWithItsStreamAndSendsItsName() throws InterruptedException
    {
        MainActivity activity = start();
        final GridView grid = (GridView) page(activity, 0).findViewById(R.id.gridView1);
        waitFor(() -> grid.getChildCount() == 4);

        // Clicks the second cell. The player must get its stream URL as the stream extra, and the
        // analytics hit must carry the cell's numbered name.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchTV_extra.class.getName(), watch.getComponent().getClassName());
        assertEquals("http://tv-main.example/live/inter.m3u8", watch.getStringExtra("stream"));
        assertTrue(MainActivityTest.hits().contains("GLOBAL_TRACKER screenview: 2. Інтер"));
    }

    @Test
    public void bannerShowsItsSectionsPromoAndOpensItsUrlWhenTapped() throws InterruptedException
    {
        MainActivity activity = start();
        final View banner = page(activity, 1).findViewById(R.id.button);
        // Waits for the banner to become visible.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        assertEquals("Лига чемпионов", ((TextView) banner.findViewById(R.id.banner_title)).getText().toString());
        assertEquals("Все матчи недели", ((TextView) banner.findViewById(R.id.banner_text)).getText().toString());
        assertNotNull(banner.findViewById(R.id.banner_img).getAnimation());

        banner.performClick();
        // Tapping hides the banner and opens its URL. The hit is the banner title prefixed with
        // adv.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals("http://tv-main.example/promo/league", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MainActivityTest.hits().contains("GLOBAL_TRACKER screenview: adv Лига чемпионов"));
    }

    @Test
    public void promoDialogShowsTheMessageAndItsYesOpensTheUrlWhileNoCloses() throws InterruptedException
    {
        MainActivity activity = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("Новая версия", shadowOf(promo).getTitle().toString());
        assertEquals("Обновите приложение: больше каналов и меньше рекламы.", shadowOf(promo).getMessage().toString());
        // The promo can only be closed by its buttons, not by back or by tapping outside.
        assertFalse(shadowOf(promo).isCancelable());
        assertEquals("Обновить", promo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://tv-main.example/promo/update", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MainActivityTest.hits().contains("GLOBAL_TRACKER screenview: adPopup Новая версия"));

        // Calling doLoad again is expected to show a new promo dialog, so the No button can be
        // tested.
        activity.doLoad();
        promo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Позже", promo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        promo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(promo.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void imageLoaderKeepsThePlaceholderForAReusedViewAndAFailedDownload() throws InterruptedException
    {
        MainActivity activity = start();
        ImageLoader loader = new ImageLoader(activity);
        ImageView reused = new ImageView(activity);
        ImageView missing = new ImageView(activity);
        final ImageView loaded = new ImageView(activity);

        // The second request replaces the first URL for this view, so the first image is dropped
        // when it arrives. The second URL gets a 404, so the view keeps photo_no.
        loader.DisplayImage("http://tv-main.example/icon/6-1.png", reused);
        loader.DisplayImage("http://tv-main.example/no-such-icon", reused);
        loader.DisplayImage("http://tv-main.example/icon/6-2.png", loaded);
        loader.DisplayImage(null, missing);
        // Waits until the good icon shows and the dropped URL has been fetched. It then sleeps and
        // idles so that the late post has run before the checks.
        waitFor(() -> iconLoaded(loaded) && server.requests().contains("GET tv-main.example/icon/6-1.png"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(iconLoaded(reused));
        assertFalse(iconLoaded(missing));
        assertEquals(R.drawable.photo_no, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }
}
