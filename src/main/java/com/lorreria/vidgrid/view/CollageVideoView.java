/*
 * Adapts VideoView to the VideoItem interface that CollagePreview drives: it stores the collage
 * item a cell shows and forwards listener and source calls to the matching VideoView methods.
 */
package com.lorreria.vidgrid.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.lorreria.vidgrid.model.MediaCollageItem;

public class CollageVideoView extends VideoView implements VideoItem {

	private MediaCollageItem collageItem;

	public CollageVideoView(Context context) {
		super(context);
	}

	public CollageVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public MediaCollageItem getCollageItem() {
		return collageItem;
	}

	@Override
	public void setCollageItem(MediaCollageItem collageItem) {
		this.collageItem = collageItem;
	}

	@Override
	public void onCompletionListener(MediaPlayer.OnCompletionListener listener) {
		setOnCompletionListener(listener);
	}

	@Override
	public void onPreparedListener(MediaPlayer.OnPreparedListener listener) {
		setOnPreparedListener(listener);
	}

	@Override
	public void setSourcePath(String path) {
		// setVideoPath makes the VideoView open and prepare the file, after which the prepared
		// listener fires.
		setVideoPath(path);
	}
}
