/*
 * Closes the video ad on click: reports the close event, stops playback, then removes the overlay.
 */
package com.belvovik.mobileads;

import android.view.View;

final class HideAdClickListener implements View.OnClickListener {
    final VideoAdView videoAdView;
    
    HideAdClickListener(VideoAdView adView)  {
        videoAdView = adView;
    }

    @Override
    public final void onClick(View view) {
        videoAdView.fireEvent(AdConfig.closeEvent);
        videoAdView.videoPlayer.stopVideo();
        // GONE, unlike INVISIBLE, also frees the overlay's layout space.
        videoAdView.overlayView.setVisibility(View.GONE);
    }
}
