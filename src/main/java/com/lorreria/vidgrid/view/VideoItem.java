package com.lorreria.vidgrid.view;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.lorreria.vidgrid.model.MediaCollageItem;

/**
 * One playable media item tied to a single MediaCollageItem. Playback is controlled through the
 * inherited MediaPlayerControl, and the source path and collage item are set separately.
 */
public interface VideoItem extends
        /**
         * A MediaPlayerControl to control media playback for this VideoItem
         */
        MediaController.MediaPlayerControl {
    /**
     * Sets the path this object pulls media from
     */
    void setSourcePath(String source);

    /**
     * Sets the listener for onPrepared video events for this VideoItem
     */
    void onPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    /**
     * Sets the listener for onCompletion video events for this VideoItem
     */
    void onCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    /**
     * The MediaCollageItem represented by this VideoItem
     * @return the MediaCollageItem this VideoItem represents
     */
    MediaCollageItem getCollageItem();

    /**
     * Sets the MediaCollageItem this object represents
     */
    void setCollageItem(MediaCollageItem mediaCollageItem);
}
