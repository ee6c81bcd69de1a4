/*
 * Tracks video ad playback, showing the seconds remaining on the progress bar and firing the skip
 * event at most once when playback reaches the skip offset.
 */
package com.belvovik.mobileads;

public final class VideoProgressListener extends ProgressCallback
{
    final VideoAdView videoAdView;
    int skipOffsetSeconds;
    int durationSeconds;
    boolean skipPending;

    public VideoProgressListener(VideoAdView adView) {
        super();
        videoAdView = adView;
        
        skipOffsetSeconds = Math.round(videoAdView.adResponse.videoAd.skipOffsetMs / 1000);
        // -1 marks the duration as unknown until the first progress callback reads it from the
        // player.
        durationSeconds = -1;
        // A zero or negative offset means the skip event is never fired.
        skipPending = skipOffsetSeconds > 0;
    }

    @Override
    public final void onProgress(int seconds) {
       
        if(durationSeconds == -1)
            durationSeconds = Math.round(videoAdView.videoPlayer.getDuration() / 1000);
        // Shows the seconds left; for example, a duration of 30 at second 10 sets the progress to
        // 20.
        videoAdView.progressBar.setProgress(durationSeconds - seconds);
        
        // Fire the skip event once when playback passes the skip offset
        if(skipPending && seconds >= skipOffsetSeconds)
        {
            skipPending = false;
            if(videoAdView.skipEnabled) {
                videoAdView.fireEvent(videoAdView.skipEvent);
            }
        }
    }
}
