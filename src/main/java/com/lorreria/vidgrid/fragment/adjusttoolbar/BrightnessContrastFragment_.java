/*
 * Hosts the brightness and contrast controls as a fragment. onCreateView keeps the parent's view
 * or inflates fragment_brithness_contrast, and onViewCreated notifies the per-instance notifier.
 * onViewChanged then assigns both AdjustSeekBar fields, wires both reset buttons to resetClick and
 * calls setupControls. findViewById searches only the kept content view. onDestroyView clears that
 * view and the two bars, so they are usable only while a view exists.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorreria.vidgrid.view.AdjustSeekBar;
import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates fragment_brithness_contrast, assigns BrightnessContrastFragment's bars,
 * routes both reset buttons to resetClick and then runs its @AfterViews method.
 */
public final class BrightnessContrastFragment_ extends BrightnessContrastFragment
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Set by onCreateView and cleared by onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in so init_'s registration targets it; the earlier notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups made before the view exists, or after it is destroyed, return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // When the parent's view is non-null, it is used instead of this layout.
            contentView_ = inflater.inflate(R.layout.fragment_brithness_contrast, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Drops references into the destroyed hierarchy; the next onViewChanged assigns fresh
        // bars.
        seekBrightness = null;
        seekContrast = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only once contentView_ is set, so the bars can be found.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.seekBrightness = (AdjustSeekBar) hasViews.findViewById(R.id.seekBrightness);
        this.seekContrast = (AdjustSeekBar) hasViews.findViewById(R.id.seekContrast);
        // The reset buttons are looked up only to attach listeners and are not stored.
        View view_btnResetBrightness = hasViews.findViewById(R.id.btnResetBrightness);
        View view_btnResetContrast = hasViews.findViewById(R.id.btnResetContrast);
        if (view_btnResetBrightness != null) {
            view_btnResetBrightness.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Both buttons share resetClick and pass the clicked view, so it receives
                    // which reset was pressed.
                    BrightnessContrastFragment_.this.resetClick(view);
                }
            });
        }
        if (view_btnResetContrast != null) {
            view_btnResetContrast.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BrightnessContrastFragment_.this.resetClick(view);
                }
            });
        }
        // Runs after both bars and both listeners are in place; a bar is null if the layout lacks
        // its id.
        setupControls();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, BrightnessContrastFragment> {

        @Override
        public BrightnessContrastFragment build() {
            BrightnessContrastFragment_ fragment_ = new BrightnessContrastFragment_();
            // The builder's args become the fragment's arguments before it is returned.
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
