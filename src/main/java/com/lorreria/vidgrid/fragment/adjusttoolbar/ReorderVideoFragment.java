/*
 * Lets the user choose whether the collage's videos play simultaneously or one after another, and
 * reports the choice through VideoOrderListener. setupControls, run after view injection, attaches
 * the group's checked-change listener and then checks the button matching collage.hasOrder().
 * Because the listener is attached first, that initial check is also reported to the callback.
 * Clicking a text label checks its button, which goes through the same listener; with no collage
 * supplied, no listener or initial choice is set up.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_reoder_video)
public class ReorderVideoFragment extends AdjustFragment {

    /**
     * May be null; the checked-change listener then ignores changes.
     */
    private VideoOrderListener callback;

    @ViewById
    protected RadioGroup rgVideoOrder;

    @ViewById
    protected RadioButton rbSimultaneously;

    @ViewById
    protected RadioButton rbInOrder;

    @ViewById
    protected View textSimultaneously;

    @ViewById
    protected View textInOrder;

    public enum VideoOrder {
        Simlultaneously, InOrder;
    }

    public interface VideoOrderListener {
        void onVideoOrderListener(VideoOrder order);
    }

    @AfterViews
    protected void setupControls() {
        if (collage != null) {
            rgVideoOrder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup group, int checkedId) {
                    if(callback != null) {
                        // Any other checked id, such as -1 from clearing the group, is not
                        // reported.
                        switch(checkedId) {
                            case R.id.rbSimultaneously:
                                callback.onVideoOrderListener(VideoOrder.Simlultaneously);
                                break;
                            case R.id.rbInOrder:
                                callback.onVideoOrderListener(VideoOrder.InOrder);
                                break;
                        }
                    }
                }
            });
            // Restores the stored order as the checked button.
            if(collage.hasOrder()) {
                rbInOrder.setChecked(true);
            } else {
                rbSimultaneously.setChecked(true);
            }
        }
    }

    @Click({R.id.textSimultaneously, R.id.textInOrder})
    protected void labelsClick(View v) {
        // The labels are separate views, so tapping one checks its button by hand.
        switch(v.getId()) {
            case R.id.textSimultaneously:
                rbSimultaneously.setChecked(true);
                break;
            case R.id.textInOrder:
                rbInOrder.setChecked(true);
                break;
        }
    }

    public ReorderVideoFragment withCallback(VideoOrderListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Narrows the return type so chained calls keep a ReorderVideoFragment.
     */
    @Override
    public ReorderVideoFragment withCollage(Collage collage) {
        this.collage = collage;
        return this;
    }

}
