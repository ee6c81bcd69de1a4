package com.belvovik.mobileads;

import android.view.View;

final class HideAdClickListener implements View.OnClickListener {
    final VideoAdView this$0;
    
    HideAdClickListener(VideoAdView videoadview)  {
        this$0 = videoadview;
    }

    @Override
    public final void onClick(View view) {
        VideoAdView.access$3800(this$0, ((AdConfig) (null)).closeEvent);
        this$0.videoPlayer.stopVideo();
        // 8 is View.GONE, so the hidden overlay also stops taking up layout space.
        this$0.overlayView.setVisibility(8);
    }
}
