/*
 * Stands in for the video ad view of the belvovik mobile-ads SDK, which is not rebuilt: just the
 * members HideAdClickListener and VideoProgressListener use. The ad's video plays under an overlay
 * with a countdown bar; tracking events are only remembered, as no ad server is reached.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoAdView extends FrameLayout {

    static String TAG = "VideoAdView";

    /**
     * The served ad; only its video is read.
     */
    static class AdResponse {
        final VideoAd videoAd;

        AdResponse(VideoAd videoAd) {
            this.videoAd = videoAd;
        }
    }

    /**
     * The ad's video; skipOffsetMs is how long it plays before it may be skipped.
     */
    static class VideoAd {
        final int skipOffsetMs;

        VideoAd(int skipOffsetMs) {
            this.skipOffsetMs = skipOffsetMs;
        }
    }

    /**
     * Plays the ad's video.
     */
    static class VideoPlayer extends VideoView {
        VideoPlayer(Context context) {
            super(context);
        }

        void stopVideo() {
            stopPlayback();
        }
    }

    final AdResponse adResponse;
    /**
     * Whether this ad may be skipped at all; the skip event fires only then.
     */
    final boolean skipEnabled;
    final String skipEvent = "skip";
    final VideoPlayer videoPlayer;
    /**
     * Holds the video and the countdown bar, so hiding it hides the ad.
     */
    final FrameLayout overlayView;
    final ProgressBar progressBar;
    /**
     * The last tracking event fired, null before any.
     */
    String lastEvent;

    VideoAdView(Context context, AdResponse adResponse, boolean skipEnabled) {
        super(context);
        this.adResponse = adResponse;
        this.skipEnabled = skipEnabled;
        videoPlayer = new VideoPlayer(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        overlayView = new FrameLayout(context);
        overlayView.addView(videoPlayer);
        overlayView.addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(overlayView);
    }

    void fireEvent(String event) {
        Log.d(TAG, "Tracking event: " + event);
        lastEvent = event;
    }
}
