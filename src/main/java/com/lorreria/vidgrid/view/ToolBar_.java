/*
 * Subclass of ToolBar that fills itself with R.layout.toolbar, binds ToolBar's button fields and
 * sends every button click to ToolBar's onButtonClick. At construction, init_ registers the
 * instance as a listener on its own OnViewChangedNotifier from AndroidAnnotations. When
 * onFinishInflate runs, it inflates the layout once and fires that notifier, which calls
 * onViewChanged. onViewChanged looks up the buttons, attaches the click listeners and finally
 * calls ToolBar's init. Code that builds the toolbar in Java must use a build factory, because a
 * bare constructor never inflates anything.
 */
package com.lorreria.vidgrid.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorreria.vidgridfree.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ToolBar_
    extends ToolBar
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation, which would add the toolbar children a second time, if
     * onFinishInflate is called again.
     */
    private boolean alreadyInflated_ = false;

    /**
     * This notifier belongs to one instance and holds only that instance as a listener, so
     * notifyViewChanged reaches only this toolbar's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ToolBar_(Context context) {
        super(context);
        init_();
    }

    public ToolBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * No XML inflation happens on this path, so onFinishInflate is called by hand to inflate the
     * layout and bind the buttons before the instance is returned.
     */
    public static ToolBar build(Context context, AttributeSet attrs) {
        ToolBar_ instance = new ToolBar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly to this toolbar.
            inflate(getContext(), R.layout.toolbar, this);
            // Fires only after inflation so that findViewById in onViewChanged can find the new
            // children.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The superclass hook runs on every call, including repeats that skip inflation.
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener is static and registers on whichever notifier is current.
        // The instance notifier is therefore swapped in for that one call and the previous
        // notifier is restored afterward.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static ToolBar build(Context context) {
        ToolBar_ instance = new ToolBar_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If an id is missing from the layout, its field stays null and the null check below skips
        // its listener.
        framesBtn = hasViews.findViewById(R.id.toolbarFrames);
        editBtn = hasViews.findViewById(R.id.toolbarEdit);
        effectsBtn = hasViews.findViewById(R.id.toolbarEffects);
        swapBtn = hasViews.findViewById(R.id.toolbarSwap);
        trimBtn = hasViews.findViewById(R.id.toolbarTrim);
        reorderBtn = hasViews.findViewById(R.id.toolbarReorder);
        audioBtn = hasViews.findViewById(R.id.toolbarAudio);
        rotateBtn = hasViews.findViewById(R.id.toolbarRotate);
        // The preview button only receives a click listener and is not kept in a field.
        View view_buttonPreview = hasViews.findViewById(R.id.buttonPreview);
        // All nine buttons share onButtonClick, which receives the clicked view to tell them
        // apart.
        if (framesBtn != null) {
            framesBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (editBtn != null) {
            editBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (effectsBtn != null) {
            effectsBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (swapBtn != null) {
            swapBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (trimBtn != null) {
            trimBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (reorderBtn != null) {
            reorderBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (audioBtn != null) {
            audioBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (rotateBtn != null) {
            rotateBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        if (view_buttonPreview != null) {
            view_buttonPreview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ToolBar_.this.onButtonClick(view);
                }

            }
            );
        }
        // Runs last, after every field and listener is set, so init can use the buttons.
        init();
    }

}
