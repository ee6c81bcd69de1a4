/*
 * Builds CollagePreview's content. It inflates the preview layout once and, through the
 * view-changed notifier, copies the child views into the parent's fields. It also wires the play
 * button and touch overlay to playClick and touchOverlayClick. The static build methods call
 * onFinishInflate themselves, for creating the view from code.
 */
package com.lorreria.vidgrid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorreria.vidgrid.view.collageview.PreviewLayout;
import com.lorreria.vidgridfree.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CollagePreview_ extends CollagePreview implements HasViews,
		OnViewChangedListener {

	/**
	 * Keeps the layout from being inflated twice when both build and the framework call
	 * onFinishInflate.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public CollagePreview_(Context context) {
		super(context);
		init_();
	}

	public CollagePreview_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static CollagePreview build(Context context, AttributeSet attrs) {
		CollagePreview_ instance = new CollagePreview_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.preview, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * Swaps in this instance's notifier just long enough to register itself, then restores the
	 * previous one, so the registration lands only on this view's notifier.
	 */
	private void init_() {
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
				.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static CollagePreview build(Context context) {
		CollagePreview_ instance = new CollagePreview_(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		previewLayout = (PreviewLayout) hasViews.findViewById(R.id.preview);
		touchOverlay = hasViews.findViewById(R.id.touchOverlay);
		layoutPlay = hasViews.findViewById(R.id.layoutPlay);
		btnPlay = hasViews.findViewById(R.id.btnPlay);
		// Listeners are attached only when the layout contains the view.
		if (btnPlay != null) {
			btnPlay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					CollagePreview_.this.playClick();
				}
			});
		}
		if (touchOverlay != null) {
			touchOverlay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					CollagePreview_.this.touchOverlayClick();
				}
			});
		}
	}

}
