package com.lorreria.vidgrid.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.lorreria.vidgrid.model.MediaCollageItem;

import java.io.IOException;

/**
 * Plays a collage item's video on a TextureView. Unlike CollageVideoView, which is shifted by
 * its root's margins, this one fills its root (the cell) and places the picture there with a
 * transformation matrix built from the item's matrix.
 */
public class TextureVideoView extends TextureView implements VideoItem,
		TextureView.SurfaceTextureListener {

	private static final String TAG = TextureVideoView.class.getSimpleName();

	private MediaCollageItem collageItem;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/**
	 * The source waiting for a surface; it is opened once.
	 */
	private String pendingSource;
	private RelativeLayout videoRoot;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;

	public TextureVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setVideoRoot(RelativeLayout videoRoot) {
		this.videoRoot = videoRoot;
	}

	@Override
	public void setSourcePath(String source) {
		// The surface comes once the view is shown; until then the source waits for it.
		pendingSource = source;
		if (surface != null)
			openVideo();
	}

	private void openVideo() {
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setSurface(surface);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				placeVideo(mp.getVideoWidth(), mp.getVideoHeight());
				if (onPreparedListener != null)
					onPreparedListener.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(onCompletionListener);
		try {
			mediaPlayer.setDataSource(getContext(), Uri.parse(pendingSource));
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.w(TAG, "Cannot open " + pendingSource, e);
		}
		pendingSource = null;
	}

	/**
	 * The texture is drawn stretched over the view, so the transform first brings it back to video
	 * pixels, then applies the item's matrix for the root's size (center crop when it has none).
	 */
	private void placeVideo(int videoWidth, int videoHeight) {
		int width = videoRoot.getWidth();
		int height = videoRoot.getHeight();
		Matrix matrix;
		if (collageItem.hasMatrix()) {
			matrix = collageItem.getMatrixForView(width, height, videoWidth, videoHeight);
		} else {
			float scale = Math.max((float) width / videoWidth, (float) height / videoHeight);
			matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postTranslate((width - videoWidth * scale) / 2, (height - videoHeight * scale) / 2);
		}
		matrix.preScale((float) videoWidth / getWidth(), (float) videoHeight / getHeight());
		setTransform(matrix);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		if (pendingSource != null)
			openVideo();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null)
			mediaPlayer.release();
		surface.release();
		surface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	public void onPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		this.onPreparedListener = onPreparedListener;
	}

	@Override
	public void onCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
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
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	/**
	 * False until a video has been opened.
	 */
	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Local files are not buffered, so nothing is reported.
	 */
	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}
}
