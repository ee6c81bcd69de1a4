/*
 * Hosts the audio controls as a fragment. onCreateView keeps the parent's view or inflates
 * fragment_audio, and onViewCreated notifies the per-instance notifier. onViewChanged then assigns
 * the record button and status text, wires the library, record and reset buttons to one shared
 * buttonClick handler and calls updateStatus. onActivityResult sends request code 1 to
 * onPickMediaResult and 2 to onPickCustomResult. findViewById looks only inside the kept content
 * view, and onDestroyView clears that view and both fields.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_audio, assigns AudioFragment's views, routes the library, record
 * and reset buttons to buttonClick, runs its @AfterViews method and routes request codes 1 and 2 to
 * the pick result handlers.
 */
public final class AudioFragment_ extends AudioFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Null before onCreateView and after onDestroyView; during those times every findViewById call
     * returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers on the current notifier, so this one is made current for the parent's
        // onCreate and then swapped back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used only when the parent supplies no view. The container adds it, so it is not
            // attached here.
            contentView_ = inflater.inflate(R.layout.fragment_audio, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // These views are released with the hierarchy and set again on the next onViewChanged.
        btnRecord = null;
        textStatus = null;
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
        this.btnRecord = (TextView) hasViews.findViewById(R.id.btnRecord);
        this.textStatus = (TextView) hasViews.findViewById(R.id.textStatus);
        // Library and reset are not kept in fields; they are looked up only to attach listeners.
        View view_btnLibrary = hasViews.findViewById(R.id.btnLibrary);
        View view_btnReset = hasViews.findViewById(R.id.btnReset);
        if (view_btnLibrary != null) {
            view_btnLibrary.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The clicked view is passed on, so buttonClick receives which of the three
                    // buttons fired.
                    AudioFragment_.this.buttonClick(view);
                }
            });
        }
        // The record button is already a field, so that reference is null-checked and reused.
        if (btnRecord != null) {
            btnRecord.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AudioFragment_.this.buttonClick(view);
                }
            });
        }
        if (view_btnReset != null) {
            view_btnReset.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AudioFragment_.this.buttonClick(view);
                }
            });
        }
        // updateStatus runs here instead of a setupControls call, after all listeners are
        // attached.
        updateStatus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result reaches a handler only when its request code is 1 or 2; any other code is
        // handled by the parent alone.
        switch (requestCode) {
            case 1:
                AudioFragment_.this.onPickMediaResult(resultCode, data);
                break;
            case 2:
                AudioFragment_.this.onPickCustomResult(resultCode, data);
                break;
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AudioFragment> {

        @Override
        public AudioFragment build() {
            AudioFragment_ fragment_ = new AudioFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
