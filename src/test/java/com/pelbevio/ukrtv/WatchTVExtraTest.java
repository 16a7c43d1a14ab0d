/*
 * Robolectric test of the player activity alone. It starts WatchTV_extra with a stream extra and
 * uses ShadowVideoView to check that the video view gets that URI and starts. It also checks that
 * the screen is kept on, that a progress dialog shows until the prepared callback, and that
 * pausing stops playback while resuming starts it again.
 */
package com.pelbevio.ukrtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The player screen that a tapped channel opens. */
@RunWith(RobolectricTestRunner.class)
public class WatchTVExtraTest {

    @Test
    public void playsTheStreamWithAProgressDialogUntilPreparedAndStopsWhilePaused()
    {
        String stream = "http://tv-main.example/live/inter.m3u8";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchTV_extra.class).putExtra("stream", stream);
        ActivityController<WatchTV_extra> controller = Robolectric.buildActivity(WatchTV_extra.class, intent).setup();
        WatchTV_extra activity = controller.get();
        ShadowVideoView player = shadowOf((VideoView) activity.findViewById(R.id.videoView1));

        assertEquals(stream, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Загрузка потока", shadowOf(progress).getTitle().toString());
        assertTrue(progress.isShowing());

        // Calls the activity's own prepared listener directly with a null player, as the video
        // view would once the stream is ready. The dialog must then close.
        player.getOnPreparedListener().onPrepared(null);
        assertFalse(progress.isShowing());

        // Pause and resume go through the activity lifecycle, not through the video view itself.
        controller.pause();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
