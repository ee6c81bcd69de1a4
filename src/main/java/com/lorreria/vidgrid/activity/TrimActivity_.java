/*
 * Shows the trim screen for one collage item. init_ registers the listener and reads the item from
 * the launch intent's extras before the parent's onCreate runs; then activity_trim is set as
 * content. The setContentView overrides notify the per-instance notifier. Its callback,
 * onViewChanged, looks up the video, timeline and text views, hooks the OK, cancel and play
 * buttons to their handlers and runs setupViews. setIntent re-reads the extra for a new intent,
 * and the builder writes the item under the same key that injectExtras_ reads.
 */
package com.lorreria.vidgrid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgridfree.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that reads the "extra.collage.item" extra, sets activity_trim as the content, assigns
 * TrimActivity's views and buttons and then runs its @AfterViews method.
 */
public final class TrimActivity_ extends TrimActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; its only listener is this activity, added in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this notifier so init_'s registration lands on it. It is restored once the
        // parent's onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // When the launch intent carries the item, collageItem is already set here, so the
        // parent's onCreate can use it. The views are still unassigned at this point.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Fires onViewChanged, which runs setupViews with collageItem already injected.
        setContentView(R.layout.activity_trim);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.videoContainer = (FrameLayout) hasViews.findViewById(R.id.videoContainer);
        this.videoView = (VideoView) hasViews.findViewById(R.id.video);
        this.timelineContainer = (FrameLayout) hasViews.findViewById(R.id.timelineContainer);
        this.textNew = (TextView) hasViews.findViewById(R.id.textNew);
        this.textStart = (TextView) hasViews.findViewById(R.id.textStart);
        this.textEnd = (TextView) hasViews.findViewById(R.id.textEnd);
        this.textTotal = (TextView) hasViews.findViewById(R.id.textTotal);
        // The buttons are looked up only to attach listeners and are not kept in fields.
        View view_btnOk = hasViews.findViewById(R.id.btnOk);
        View view_btnCancel = hasViews.findViewById(R.id.btnCancel);
        View view_btnPlay = hasViews.findViewById(R.id.btnPlay);
        // Each button is null-checked, so a layout without it skips the listener instead of
        // throwing.
        if (view_btnOk != null) {
            view_btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Each click calls the parent's handler with no arguments; the clicked view is
                    // not passed.
                    TrimActivity_.this.btnOk();
                }
            });
        }
        if (view_btnCancel != null) {
            view_btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TrimActivity_.this.btnCancel();
                }
            });
        }
        if (view_btnPlay != null) {
            view_btnPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    TrimActivity_.this.btnPlay();
                }
            });
        }
        // Runs last, after every view field and listener has been set.
        setupViews();
    }

    private void injectExtras_() {
        // getExtras() returns null when the intent carries no extras, and collageItem is then left
        // unchanged.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Without the key, collageItem keeps its current value. For example, after setIntent
            // with an intent that lacks the key, the item from the launch intent stays.
            if (extras_.containsKey("extra.collage.item")) {
                this.collageItem = (MediaCollageItem) extras_.getParcelable("extra.collage.item");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the field is refreshed here; the views and setupViews are not rerun for the new
        // item.
        injectExtras_();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TrimActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TrimActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment gets the result itself; otherwise an activity starts it for result.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ collageItem(MediaCollageItem collageItem) {
            // Uses the same key as injectExtras_. Changing one without the other leaves
            // collageItem unset when the screen opens.
            return super.extra("extra.collage.item", collageItem);
        }
    }
}
