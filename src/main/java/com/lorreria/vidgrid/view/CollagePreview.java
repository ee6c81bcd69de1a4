/*
 * Plays a collage preview inside a square frame. setCollage builds the cell layout and sorts the
 * video cells and their placeholder cells by item order. It also prepares an optional audio
 * overlay and attaches shared listeners. play starts the first video, or the audio alone when
 * there are no videos. From there the listeners chain the clips: the prepared callback seeks to
 * the clip's start, the seek-complete callback starts it and schedules an end cut, and completion
 * moves to the next clip. currentState, currentVideo and the index-aligned video and placeholder
 * lists are shared by every callback, so setCollage must run before play.
 */
package com.lorreria.vidgrid.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.view.collageview.CollageCellView;
import com.lorreria.vidgrid.view.collageview.PreviewLayout;
import com.lorreria.vidgrid.view.layout.SquareFrameLayout;
import com.lorreria.vidgridfree.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.preview)
public class CollagePreview extends SquareFrameLayout
{
	private static final int PLAY_DELAY = 500;
	/**
	 * Position in milliseconds used when an item has no positive start, and the point the audio
	 * overlay is rewound to.
	 */
	private static final int START_POSITION = 1;
	@ViewById
	protected View btnPlay;
	@ViewById(R.id.preview)
	protected PreviewLayout previewLayout;
	@ViewById
	protected View layoutPlay;
	@ViewById
	protected View touchOverlay;
	private Collage collage;
	/**
	 * Stays unknown until setCollage runs; play checks this, so a click before any collage is
	 * loaded does nothing.
	 */
	private PreviewState currentState = PreviewState.unknown;
	/**
	 * Video cells sorted by item order; index i pairs with dummyList index i, and currentVideo
	 * indexes both.
	 */
	private List<VideoItem> videoList;
	private MediaPlayer audioPlayer;
	private List<CollageCellView> dummyList;
	private int currentVideo = 0;
	/**
	 * Players added by the prepared callback in the order they became ready; resetPlayers releases
	 * them by index.
	 */
	private List<MediaPlayer> videoPlayers;
	private boolean mute;
	/**
	 * Holds the delayed end-of-clip cuts so stop can cancel them all at once.
	 */
	private Handler playHandler = new Handler();

	public CollagePreview(Context context)
	{
		super(context);
	}

	public CollagePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCollage(final Collage collage)
	{
		// Moving to stopped enables play and lets it skip the reset step.
		currentState = PreviewState.stopped;
		currentVideo = 0;
		// The previous overlay's player is let go before setupControls prepares a new one.
		if (audioPlayer != null)
		{
			audioPlayer.release();
		}
		audioPlayer = null;

		this.collage = collage;
		// The layout must be built from the frame's XML before the cell lists below are read from
		// it.
		previewLayout.build(collage.getFrame().getXmlPath());
		previewLayout.setCollage(collage);

		videoList = getVideoList();
		dummyList = previewLayout.getDummyList();
		videoPlayers = new ArrayList<MediaPlayer>();

		// Sorting both lists by the same order field keeps each video paired with its placeholder
		// at the same index.
		Collections.sort(videoList, new VideoComparator());
		Collections.sort(dummyList, new DummyComparator());

		// setupControls creates audioPlayer, so it must come before setupPlayers attaches
		// listeners to it.
		setupControls();
		setupPlayers();
	}

	public List<VideoItem> getVideoList()
	{
		return previewLayout.getVideoList();
	}

	public List<CollageCellView> getImagesList()
	{
		return previewLayout.getImagesList();
	}

	private void setupControls()
	{
		// The overlay is prepared synchronously; failures are only printed, leaving audioPlayer
		// created but possibly unprepared.
		if (collage.getAudioOverlay() != null)
		{
			audioPlayer = new MediaPlayer();
			try
			{
				audioPlayer.setDataSource(collage.getAudioOverlay().getPath());
				audioPlayer.prepare();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (!collage.isVideo())
		{
			layoutPlay.setVisibility(View.GONE);
		}
		else
		{
			layoutPlay.setVisibility(View.VISIBLE);
		}
	}

	private void setupPlayers()
	{
		// Every player shares the same listeners, which tell clips apart by currentVideo and by
		// comparing against audioPlayer.
		for (VideoItem video : videoList)
		{
			video.onCompletionListener(onVideoCompletionListener);
			video.onPreparedListener(onPreparedListener);
		}

		if (audioPlayer != null)
		{
			audioPlayer.setOnPreparedListener(onPreparedListener);
			audioPlayer.setOnCompletionListener(audioCompletionListener);
		}
	}

	@Click(R.id.btnPlay)
	protected void playClick()
	{
		play();
	}

	@Click(R.id.touchOverlay)
	protected void touchOverlayClick()
	{
		// Tapping a playing video collage stops it and reloads the collage from the app.
		if (collage.isVideo())
		{
			if (currentState == PreviewState.playing)
			{
				stop(true);
			}
		}
	}

	public void play()
	{
		// Does nothing before any collage is set, or when there is neither a video nor an audio
		// overlay.
		if (currentState == PreviewState.unknown || (videoList.size() == 0 && collage.getAudioOverlay() == null))
		{
			return;
		}

		// Any state other than stopped means an earlier run is still active, so its players are
		// reset first.
		if (currentState != PreviewState.stopped)
		{
			resetPlayers();
		}

		// With videos, the overlay is started later by the prepared callback; with audio only, it
		// starts here unless muted.
		if (videoList.size() > 0)
		{
			playVideo(currentVideo);
		}
		else
		{
			if (!mute)
			{
				audioPlayer.start();
			}
		}

		currentState = PreviewState.playing;
		layoutPlay.setVisibility(View.GONE);
	}

	public void playVideo(int idx)
	{
		VideoItem v = videoList.get(idx);
		((View) v).setVisibility(View.VISIBLE);
		// For a CollageVideoView this sets the VideoView path, which prepares the clip; playback
		// continues in onPreparedListener.
		v.setSourcePath(v.getCollageItem().getSrcPath());
	}

	public void stop(boolean refreshCollage)
	{
		if (currentState != PreviewState.stopped)
		{
			if (playHandler != null)
			{
				// Cancels pending end cuts so they cannot call onPlayerComplete after the reset.
				playHandler.removeCallbacksAndMessages(null);
			}

			resetPlayers();

			if (refreshCollage)
			{
				// Rebuilds the preview from the collage held by TheApp, which also resets
				// currentVideo to 0.
				this.setCollage(TheApp.getApp().getCollage());
			}

			layoutPlay.setVisibility(View.VISIBLE);
		}
	}

	private void resetPlayers()
	{
		// Pauses and hides each video, releases the players gathered so far and shows each
		// placeholder; player exceptions are ignored.
		if (videoList != null)
		{
			for (int i = 0; i < videoList.size(); i++)
			{
				VideoItem v = videoList.get(i);
				try
				{
					if (v.isPlaying())
					{
						v.pause();
					}
				}
				catch (Exception e)
				{
				}

				((View) v).setVisibility(View.GONE);
				// videoPlayers can be shorter than videoList, because a player is only added once
				// its clip is prepared.
				if (i < videoPlayers.size())
				{
					try
					{
						videoPlayers.get(i).release();
					}
					catch (Exception e)
					{
					}
				}

				dummyList.get(i).setVisibility(View.VISIBLE);
			}

			if (audioPlayer != null)
			{
				try
				{
					if (audioPlayer.isPlaying())
					{
						audioPlayer.pause();
					}
					audioPlayer.seekTo(START_POSITION);
				}
				catch (Exception e)
				{
				}
			}

			currentState = PreviewState.stopped;
		}
	}

	/**
	 * Placeholder goes up at once; 50 ms later the finished cell is hidden and its player
	 * released, then the next clip plays or a preview-video collage returns to stopped at index 0.
	 */
	private void onPlayerComplete(final MediaPlayer mp)
	{
		// show dummy image while switching videos
		dummyList.get(currentVideo).setVisibility(View.VISIBLE);
		// Hide the video then play the next one
		Handler h = new Handler();
		h.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				((View) videoList.get(currentVideo)).setVisibility(View.GONE);
				try
				{
					mp.release();
				}
				catch (Exception e)
				{
				}
				// With three clips, indices 0 and 1 advance; index 2 is the last.
				if (currentVideo < videoList.size() - 1)
				{
					currentVideo++;
					playVideo(currentVideo);
				}
				else
				{
					if (collage.isPreviewVideo())
					{
						if (audioPlayer != null)
						{
							audioPlayer.pause();
						}

						currentState = PreviewState.stopped;
						layoutPlay.setVisibility(View.VISIBLE);
						currentVideo = 0;
					}
				}
			}
		}, 50);
	}

	/**
	 * Example: with end 8000 ms and a seek to 3000 ms, the cut fires after 5000 ms, pausing the
	 * clip and completing it early.
	 */
	private MediaPlayer.OnSeekCompleteListener onSeekCompletedListener = new MediaPlayer.OnSeekCompleteListener()
	{

		@Override
		public void onSeekComplete(final MediaPlayer mp)
		{
			final VideoItem currentItem = videoList.get(currentVideo);
			int end = currentItem.getCollageItem().getEnd();
			if (end > 0)
			{
				playHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (mp.isPlaying())
						{
							try
							{
								mp.pause();
							}
							catch (Exception e)
							{
							}
						}

						onPlayerComplete(mp);
					}
				}, end - mp.getCurrentPosition());
			}

			mp.start();
			Handler h = new Handler();
			h.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					// hide the dummy image when the video starts playing
					dummyList.get(currentVideo).setVisibility(View.GONE);
				}
			}, 50);
		}
	};

	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener()
	{

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			// Fires for the video players and the overlay alike; comparing with audioPlayer
			// separates them.
			if (!mp.equals(audioPlayer))
			{
				MediaCollageItem collageItem = videoList.get(currentVideo).getCollageItem();
				// Example: start 0 seeks to 1 ms, while start 2500 seeks to 2500 ms.
				int start = collageItem.getStart() > 0 ? collageItem.getStart() : START_POSITION;

				mp.setOnSeekCompleteListener(onSeekCompletedListener);
				mp.seekTo(start);
				videoPlayers.add(mp);
			}
			// The overlay starts alongside the first clip only, once play has set the state to
			// playing.
			if (audioPlayer != null && currentVideo == 0 && currentState == PreviewState.playing && !mute)
			{
				audioPlayer.start();
			}

			// With an overlay, video sound is silenced so only the overlay is heard.
			if (collage.getAudioOverlay() != null)
			{
				if (!mp.equals(audioPlayer))
				{
					mp.setVolume(0, 0);
				}
			}

			if (mute)
			{
				mp.setVolume(0, 0);
			}
		}
	};

	private MediaPlayer.OnCompletionListener onVideoCompletionListener = new MediaPlayer.OnCompletionListener()
	{

		@Override
		public void onCompletion(final MediaPlayer mp)
		{
			onPlayerComplete(mp);
		}
	};

	private MediaPlayer.OnCompletionListener audioCompletionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// show play button after the audio completes unless a video preview is running
			if (!collage.isPreviewVideo())
			{
				layoutPlay.setVisibility(View.VISIBLE);
				currentState = PreviewState.stopped;
			}
		}
	};

	private class VideoComparator implements Comparator<VideoItem>
	{
		@Override
		public int compare(VideoItem lhs, VideoItem rhs)
		{
			return lhs.getCollageItem().getOrder() - rhs.getCollageItem().getOrder();
		}
	}

	private class DummyComparator implements Comparator<CollageCellView>
	{
		@Override
		public int compare(CollageCellView lhs, CollageCellView rhs)
		{
			// Requires each placeholder's item to be a MediaCollageItem, or the cast throws.
			return ((MediaCollageItem) lhs.getCollageItem()).getOrder() - ((MediaCollageItem) rhs.getCollageItem()).getOrder();
		}
	}

	public boolean isMute()
	{
		return mute;
	}

	/**
	 * Only read when players are prepared or started, so volume already set on running players is
	 * unchanged.
	 */
	public void setMute(boolean mute)
	{
		this.mute = mute;
	}

	private void mute(MediaPlayer mp)
	{
		if (mute)
		{
			mp.setVolume(0, 0);
		}
		else
		{
			mp.setVolume(1, 1);
		}
	}

	private enum PreviewState
	{
		playing, paused, stopped, unknown
	}
}
