/*
 * Binds FrameBorderFragment to the fragment_frame_border layout through the AndroidAnnotations
 * view notifier. onCreate registers this fragment on its own notifier, and onCreateView inflates
 * the layout only when the superclass returns no view. onViewCreated then fires onViewChanged,
 * which looks up the thickness bar, colour bar and grayscale button, wires the button and calls
 * setupControls. onDestroyView clears the content view and all three fields, and the next view
 * creation binds them again.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorreria.vidgrid.view.AdjustSeekBar;
import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_frame_border, assigns FrameBorderFragment's views, routes the
 * grayscale button to grayscaleClick and then runs its @AfterViews method.
 */
public final class FrameBorderFragment_ extends FrameBorderFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier only for the duration of onCreate, so init_ registers
        // with it, and restores the previous notifier afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view to search, so the method
        // returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The view is not attached here; the fragment manager attaches it to container.
            contentView_ = inflater.inflate(R.layout.fragment_frame_border, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping these references keeps no view of the destroyed hierarchy alive until
        // onViewChanged assigns new ones.
        seekThickness = null;
        seekColor = null;
        btnGrayscale = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier calls onViewChanged on this fragment, passing this as the source of view
        // lookups.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.seekThickness = (AdjustSeekBar) hasViews.findViewById(R.id.seekThickness);
        this.seekColor = (AdjustSeekBar) hasViews.findViewById(R.id.seekColor);
        this.btnGrayscale = (ImageView) hasViews.findViewById(R.id.btnGrayscale);
        // The listener is set only when the layout contains the button; each click calls
        // grayscaleClick.
        if (btnGrayscale != null) {
            btnGrayscale.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FrameBorderFragment_.this.grayscaleClick();
                }
            });
        }
        // Runs last, so setupControls sees both bars and the wired button.
        setupControls();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FrameBorderFragment> {

        @Override
        public FrameBorderFragment build() {
            FrameBorderFragment_ fragment_ = new FrameBorderFragment_();
            // The fragment receives the arguments collected by the builder.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
