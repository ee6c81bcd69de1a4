/*
 * Lets the user pick a start and end inside a collage item's video, then returns the item with a
 * thumbnail taken at the new start. Once the VideoView is prepared, a range bar spanning the full
 * duration is built and seeded from the item's saved range, or set to the whole clip when the end
 * is 0. Moving the bar writes start and end back into the item, pauses and seeks. Play runs until
 * the selected end by way of a delayed pause posted to a Handler, and endRunnable tracks that
 * pending pause so it can be cancelled. OK extracts the thumbnail inside a VoidTask and finishes
 * with the item as the result.
 */
package com.lorreria.vidgrid.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorreria.vidgrid.activity.base.VGActivity;
import com.lorreria.vidgrid.ffmpeg.ThumbnailExtractor;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.view.RangeSeekBar;
import com.lorreria.vidgridfree.R;
import com.belveno.dev.common.tasks.VoidTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_trim)
public class TrimActivity extends VGActivity {

	@Extra("extra.collage.item")
	protected MediaCollageItem collageItem;

	@ViewById(R.id.videoContainer)
	protected FrameLayout videoContainer;

	@ViewById(R.id.video)
	protected VideoView videoView;

	@ViewById(R.id.timelineContainer)
	protected FrameLayout timelineContainer;

	@ViewById
	protected TextView textNew, textStart, textEnd, textTotal;

	private Handler handler;
	
	/**
	 * Times are milliseconds shown as a Date in UTC. Example: 75250 ms shows as "01:15:250".
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf = new SimpleDateFormat("mm:ss:SS");
	{
		// UTC keeps the local offset out, so a millisecond count formats as elapsed time; minutes
		// wrap at an hour, so 3,600,000 ms shows as 00:00:00.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Holds the pause that Play scheduled, or null when none is pending; it is cleared when it
	 * runs and when the range changes.
	 */
	private Runnable endRunnable;

	int videoWidth;
	int videoHeight;

	@AfterViews
	protected void setupViews() {
		// Without an item, no video is set and handler stays null, which btnPlay checks before
		// doing anything.
		if (collageItem == null)
			return;

		if (collageItem.getSrcPath() == null) {
			Toast.makeText(this, "srcPath empty, finishing", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		handler = new Handler();

		videoView.setVideoURI(Uri.parse(collageItem.getSrcPath()));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				// Removes the container's foreground drawable now that the video can be shown.
				videoContainer.setForeground(null);

				// Positions playback at the saved start, so the first frame shown and Play both
				// begin there.
				mp.seekTo(collageItem.getStart());

				int duration = videoView.getDuration();
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();

				timelineContainer.removeAllViews();

				RangeSeekBar<Integer> timeline = new RangeSeekBar<Integer>(0,
						duration, TrimActivity.this);
				timelineContainer.addView(timeline);

				// An end of 0 marks an untrimmed item: it gets the whole clip, 0 to duration, and
				// the bar's selection is left unset.
				if (collageItem.getEnd() != 0) {
					timeline.setSelectedMinValue(collageItem.getStart());
					timeline.setSelectedMaxValue(collageItem.getEnd());
				} else {
					collageItem.setStart(0);
					collageItem.setEnd(duration);
				}

				textTotal.setText(sdf.format(new Date(duration)));

				updateTimesText();

				timeline.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Integer minValue,
							Integer maxValue) {
						// The bar spans 0 to duration, so its values are already milliseconds and
						// are stored directly.
						collageItem.setStart(minValue);
						collageItem.setEnd(maxValue);

						videoView.pause();
						videoView.seekTo(minValue);

						// Drops any scheduled pause, because its delay was computed from the old
						// end; playback was just paused directly above.
						handler.removeCallbacks(endRunnable);
						endRunnable = null;

						updateTimesText();
					}
				});
			}
		});
	}

	/**
	 * For example, start 2000 and end 9500 show "00:02:00", "00:09:500" and a new length of
	 * "00:07:500".
	 */
	private void updateTimesText() {
		textStart.setText(sdf.format(new Date(collageItem.getStart())));
		textEnd.setText(sdf.format(new Date(collageItem.getEnd())));
		textNew.setText(sdf.format(new Date(collageItem.getEnd()
				- collageItem.getStart())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.itemSettings:
			SettingsActivity_.intent(this).start();
			handled = true;
			break;
		}
		return handled;
	}

	@Click(R.id.btnOk)
	protected void btnOk() {
        new VoidTask(this){

            @Override
            protected void wrappedAction() throws Exception {

                // The thumbnail is taken at the chosen start, so the preview matches the trimmed
                // clip.
                ThumbnailExtractor thumbs = new ThumbnailExtractor(Uri.parse(collageItem.getSrcPath()), getContext());
                String newThumbPath = thumbs.getThumbnailPath(collageItem.getStart());

                collageItem.setThumbPath(newThumbPath);

                Intent data = new Intent();
                data.putExtra("extra.collage.item", collageItem);
                // The result is set before finish, and it uses the same extra key the item arrived
                // under, so the caller reads it back the same way.
                setResult(RESULT_OK, data);
            }

            @Override
            protected void afterPostExecuteSuccess() {
                // Runs only after the task succeeded, so the result is already set when the
                // activity closes.
                finish();
            }

        }.execute();

	}

	@Click(R.id.btnCancel)
	protected void btnCancel() {
		finish();
	}

	@Click(R.id.btnPlay)
	protected void btnPlay() {
		// With no video loaded there is nothing to play.
		if (handler == null)
			return;
		// Cancels any earlier scheduled pause, so repeated taps leave only one pending.
		handler.removeCallbacks(endRunnable);
		videoView.start();
		// The delay is the time left to the selected end; for example, end 9500 at position 4000
		// pauses after 5500 ms. The assignment inside the call stores the runnable so a range
		// change can cancel it.
		handler.postDelayed(endRunnable = new Runnable() {
			@Override
			public void run() {
				videoView.pause();
				endRunnable = null;
			}
		}, collageItem.getEnd() - videoView.getCurrentPosition());
	}
}
