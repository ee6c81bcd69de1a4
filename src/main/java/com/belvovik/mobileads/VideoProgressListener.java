package com.belvovik.mobileads;

public final class VideoProgressListener extends ProgressCallback
{
    final VideoAdView videoAdView;
    int skipOffsetSeconds;
    int durationSeconds;
    boolean skipPending;

    public VideoProgressListener(VideoAdView videoview) {
        super();
        videoAdView = videoview;
        
        skipOffsetSeconds = Math.round(videoAdView.adResponse.videoAd.skipOffsetMs / 1000);
        // -1 means the duration has not been read yet; the first progress callback fetches it.
        durationSeconds = -1;
        // A zero or negative offset never fires the skip event.
        skipPending = skipOffsetSeconds > 0;
    }

    @Override
    public final void onProgress(int i) {
        String tag = VideoAdView.TAG;
       
        if(durationSeconds == -1)
            durationSeconds = Math.round(videoAdView.videoPlayer.getDuration() / 1000);
        // Shows seconds remaining, e.g. 30 - 12 = 18.
        videoAdView.progressBar.setProgress(durationSeconds - i);
        
        // Fire the skip event once when playback passes the skip offset
        if(skipPending && i >= skipOffsetSeconds)
        {
            skipPending = false;
            if(videoAdView.skipEnabled) {
                VideoAdView.access$3900(videoAdView, videoAdView.skipEvent);
            }
        }
    }
}
