/*
 * Subclass that inflates the toolbar layout into itself and binds the views and clicks declared on
 * AdjustToolbar. Each constructor registers the instance with its own notifier. onFinishInflate
 * inflates once and fires that notifier, which calls onViewChanged to look up the tabs and buttons
 * and attach listeners that forward to tabClick, apply and cancel. The static build methods
 * construct the view and call onFinishInflate at once, for code that creates the toolbar without
 * XML.
 */
package com.lorreria.vidgrid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorreria.vidgridfree.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdjustToolbar_ extends AdjustToolbar
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice, since build calls onFinishInflate itself and the framework
     * calls it again after XML inflation.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Each instance has its own notifier, so its registration does not go to whichever notifier is
     * globally current.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AdjustToolbar_(Context context) {
        super(context);
        init_();
    }

    public AdjustToolbar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public AdjustToolbar_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * A view built in code never gets the framework's onFinishInflate call, so build makes it
     * directly.
     */
    public static AdjustToolbar build(Context context) {
        AdjustToolbar_ instance = new AdjustToolbar_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Children are inflated into this view first, and then the notifier runs onViewChanged
            // before super.onFinishInflate.
            inflate(getContext(), R.layout.toolbar_adjust, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this instance's notifier for the moment so the registration lands on it, then
        // restores the previous one so other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static AdjustToolbar build(Context context, AttributeSet attrs) {
        AdjustToolbar_ instance = new AdjustToolbar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static AdjustToolbar build(Context context, AttributeSet attrs, int defStyle) {
        AdjustToolbar_ instance = new AdjustToolbar_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null and skips its listener; the cancel
        // button has no field and is only looked up for its click handler.
        tab1 = hasViews.findViewById(R.id.tab1);
        tab2 = hasViews.findViewById(R.id.tab2);
        tab3 = hasViews.findViewById(R.id.tab3);
        btnApply = hasViews.findViewById(R.id.buttonApply);
        final View view_buttonCancel = hasViews.findViewById(R.id.buttonCancel);
        if (tab1!= null) {
            tab1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdjustToolbar_.this.tabClick(view);
                }
            });
        }
        if (tab2 != null) {
            tab2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdjustToolbar_.this.tabClick(view);
                }
            });
        }
        if (tab3 != null) {
            tab3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdjustToolbar_.this.tabClick(view);
                }
            });
        }
        if (btnApply != null) {
            btnApply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdjustToolbar_.this.apply();
                }
            });
        }
        if (view_buttonCancel != null) {
            view_buttonCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AdjustToolbar_.this.cancel();
                }
            });
        }
    }

}
