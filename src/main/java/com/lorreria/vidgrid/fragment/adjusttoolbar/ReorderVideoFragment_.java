/*
 * Binds ReorderVideoFragment to the fragment_reoder_video layout through the AndroidAnnotations
 * view notifier. onCreate registers this fragment on its own notifier, and onCreateView inflates
 * the layout when the superclass returns no view. onViewCreated then fires onViewChanged. That
 * method assigns the radio group, both radio buttons and both text labels, routes clicks on the
 * labels to labelsClick, and finally calls setupControls. onDestroyView nulls the content view and
 * all five fields, and the next view creation binds them again.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_reoder_video, assigns ReorderVideoFragment's views, routes both
 * labels to labelsClick and then runs its @AfterViews method.
 */
public final class ReorderVideoFragment_ extends ReorderVideoFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current only during onCreate, so init_ registers with it
        // and other instances do not.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null when no content view is held, before onCreateView and after onDestroyView.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The layout is inflated without attaching; the fragment manager attaches the returned
            // view to container.
            contentView_ = inflater.inflate(R.layout.fragment_reoder_video, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // All five references point into the destroyed view, so they are cleared until
        // onViewChanged assigns new ones.
        rgVideoOrder = null;
        rbSimultaneously = null;
        rbInOrder = null;
        textSimultaneously = null;
        textInOrder = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged below, which performs its lookups through findViewById on
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.rgVideoOrder = (RadioGroup) hasViews.findViewById(R.id.rgVideoOrder);
        this.rbSimultaneously = (RadioButton) hasViews.findViewById(R.id.rbSimultaneously);
        this.rbInOrder = (RadioButton) hasViews.findViewById(R.id.rbInOrder);
        // The labels are kept as plain views without a cast, since only click listeners are set on
        // them.
        this.textSimultaneously = hasViews.findViewById(R.id.textSimultaneously);
        this.textInOrder = hasViews.findViewById(R.id.textInOrder);
        // Listeners are attached only to labels present in the layout.
        if (textSimultaneously != null) {
            textSimultaneously.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Both labels call labelsClick with the clicked view, which is the only thing
                    // that tells them apart.
                    ReorderVideoFragment_.this.labelsClick(view);
                }
            });
        }
        if (textInOrder != null) {
            textInOrder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ReorderVideoFragment_.this.labelsClick(view);
                }
            });
        }
        // Runs after the group, radio buttons and label listeners are set, so setupControls sees
        // all of them.
        setupControls();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, ReorderVideoFragment> {

        @Override
        public ReorderVideoFragment build() {
            ReorderVideoFragment_ fragment_ = new ReorderVideoFragment_();
            // The new fragment receives the arguments collected by the builder.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
