/*
 * Binds FrameSelectFragment to the adjust_frame_select layout through the AndroidAnnotations view
 * notifier. onCreate registers this fragment on its own notifier. onCreateView inflates the layout
 * when the superclass returns null, and onViewCreated fires onViewChanged, which binds
 * framesLayout and calls initView. findViewById looks only inside the held content view.
 * onDestroyView drops that view and framesLayout, and they are bound again when the view is next
 * created.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates adjust_frame_select, assigns FrameSelectFragment's frames row once the
 * view exists and then runs its @AfterViews method.
 */
public final class FrameSelectFragment_ extends FrameSelectFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier so init_ registers on it, and puts the previous
        // notifier back once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no content view, before onCreateView or after onDestroyView, lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The view is inflated but not attached; the fragment manager adds it to container.
            contentView_ = inflater.inflate(R.layout.adjust_frame_select, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Releases the row of the destroyed view; onViewChanged looks it up again for the next
        // view.
        framesLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier calls onViewChanged below, and its lookups go through findViewById and
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looked up before initView so the row is available there; a missing id leaves it null.
        this.framesLayout = (LinearLayout) hasViews.findViewById(R.id.framesLayout);
        initView();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FrameSelectFragment> {

        @Override
        public FrameSelectFragment build() {
            FrameSelectFragment_ fragment_ = new FrameSelectFragment_();
            // The new fragment gets the arguments set on the builder.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
