/*
 * Hosts the gallery as a fragment. onCreateView keeps the parent's view or inflates
 * fragment_gallery, and onViewCreated notifies the per-instance notifier. Its callback,
 * onViewChanged, assigns the media grid, progress bar, selected-media strip and empty view, then
 * calls setupControls. findViewById searches only the kept content view, so lookups succeed only
 * between onCreateView and onDestroyView. onDestroyView clears the content view and all four view
 * fields.
 */
package com.lorreria.vidgrid.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_gallery, assigns GalleryFragment's views once the view exists
 * and then runs its @AfterViews method.
 */
public final class GalleryFragment_ extends GalleryFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ needs this notifier to be current; the previous one is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null rather than throwing when no view exists yet.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only if the parent's onCreateView returned null. It is not attached here,
            // since the caller adds it.
            contentView_ = inflater.inflate(R.layout.fragment_gallery, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Otherwise these fields would keep the old hierarchy alive after the view is gone; a
        // later onViewCreated refills them.
        mediaGrid = null;
        galleryProgress = null;
        selectedMedia = null;
        emptyView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.mediaGrid = (RecyclerView) hasViews.findViewById(R.id.mediaGrid);
        this.galleryProgress = (ProgressBar) hasViews.findViewById(R.id.galleryProgress);
        // The id is used as it is named in the layout.
        this.selectedMedia = (LinearLayout) hasViews.findViewById(R.id.selctedMedia);
        this.emptyView = (TextView) hasViews.findViewById(R.id.emptyView);
        setupControls();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, GalleryFragment> {

        @Override
        public GalleryFragment build() {
            GalleryFragment_ fragment_ = new GalleryFragment_();
            // The builder returns this subclass, so the view wiring above runs. The args bundle
            // becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
