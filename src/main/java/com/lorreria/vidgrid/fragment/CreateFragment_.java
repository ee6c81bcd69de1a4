/*
 * Hosts the collage editor as a fragment. onCreate registers the fragment on a per-instance
 * notifier, and onCreateView keeps the parent's view or inflates fragment_create. onViewCreated
 * then notifies, so onViewChanged looks up the touch overlay, collage, preview, play layout and
 * both toolbars before calling setupControls. findViewById searches only the kept content view.
 * onDestroyView drops that view and every view field, so the fields are valid only between
 * onViewCreated and onDestroyView.
 */
package com.lorreria.vidgrid.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorreria.vidgrid.view.AdjustToolbar;
import com.lorreria.vidgrid.view.CollagePreview;
import com.lorreria.vidgrid.view.ToolBar;
import com.lorreria.vidgrid.view.collageview.CollageLayout;
import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_create, assigns CreateFragment's views once the view exists,
 * runs its @AfterViews method and routes request code 11 (RC_TRIM) to onTrimResult.
 */
public final class CreateFragment_ extends CreateFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the current view hierarchy; null before onCreateView and after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with the current notifier, so this one is made current first and the old
        // one is restored after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView, or after onDestroyView, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent wins; the layout is inflated only when the parent returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container.
            contentView_ = inflater.inflate(R.layout.fragment_create, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Releases references into the destroyed hierarchy. onViewChanged sets them again when a
        // new view is created.
        touchOverlay = null;
        collageLayout = null;
        collagePreview = null;
        layoutPlay = null;
        toolbar = null;
        adjustToolbar = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies after onCreateView has set contentView_, so the lookups in onViewChanged can
        // find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.touchOverlay = (FrameLayout) hasViews.findViewById(R.id.touchOverlay);
        this.collageLayout = (CollageLayout) hasViews.findViewById(R.id.collageLayout);
        this.collagePreview = (CollagePreview) hasViews.findViewById(R.id.collagePreview);
        this.layoutPlay = (RelativeLayout) hasViews.findViewById(R.id.layoutPlay);
        this.toolbar = (ToolBar) hasViews.findViewById(R.id.toolbar);
        this.adjustToolbar = (AdjustToolbar) hasViews.findViewById(R.id.adjustToolbar);
        setupControls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11 is handled here; any other code goes to the parent's
        // onActivityResult alone.
        switch (requestCode) {
            case 11:
                CreateFragment_.this.onTrimResult(resultCode, data);
                break;
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, CreateFragment> {

        @Override
        public CreateFragment build() {
            CreateFragment_ fragment_ = new CreateFragment_();
            // The arguments collected on the builder become the fragment's arguments before it is
            // returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
