/*
 * Checks two video ad handlers against Robolectric's shadow video player. A progress listener
 * counts the remaining seconds down on the bar and records the skip event once the skip point is
 * reached. A click listener closes the ad.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAdHandlersTest {

    @Test
    public void progressCountsDownAndSkipsAfterTheOffsetAndCloseHidesTheAd() {
        VideoAdView ad = new VideoAdView(RuntimeEnvironment.getApplication(),
                new VideoAdView.AdResponse(new VideoAdView.VideoAd(5000)), true);
        // The ad's video lasts 12 s.
        Shadow.<ShadowVideoView>extract(ad.videoPlayer).setDuration(12000);
        ad.videoPlayer.start();
        VideoProgressListener progress = new VideoProgressListener(ad);
        // With 12 s of video, 4 s played leaves 8 on the bar. That is still short of the skip
        // point, so no event is recorded yet.
        progress.onProgress(4);
        assertEquals(8, ad.progressBar.getProgress());
        assertNull(ad.lastEvent);
        // 5 s reaches the 5000 given to the ad, so 12 - 5 = 7 shows and the skip event is
        // recorded.
        progress.onProgress(5);
        assertEquals(7, ad.progressBar.getProgress());
        assertEquals(ad.skipEvent, ad.lastEvent);

        // Closing must hide the overlay, stop the player started above and record the close event.
        new HideAdClickListener(ad).onClick(ad);
        assertEquals(View.GONE, ad.overlayView.getVisibility());
        assertFalse(ad.videoPlayer.isPlaying());
        assertEquals(AdConfig.closeEvent, ad.lastEvent);
    }
}
