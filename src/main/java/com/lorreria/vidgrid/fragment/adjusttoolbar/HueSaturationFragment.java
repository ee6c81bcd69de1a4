/*
 * Shows a hue bar and a saturation bar for one collage item and forwards their movements to a
 * callback. After injection, setupControls attaches listeners that pass each bar with isTracking
 * true while it moves and false when a change finishes, then updateBars loads the item's stored
 * values. changeSelectedItem swaps the item and reloads the bars, so one fragment instance can
 * follow the selected item. The reset buttons first notify the reset listener, then reset the bar
 * and report a finished change.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.view.View;

import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.utils.FilterUtils;
import com.lorreria.vidgrid.view.AdjustSeekBar;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_hue_saturation)
public class HueSaturationFragment extends AdjustFragment {

    /**
     * Both listeners are optional; every call site checks for null.
     */
    private HueSaturationCallback callback;

    private OnFilterResetListener resetCallback;

    /**
     * Source of the initial bar positions; while null the bars keep their own defaults.
     */
    private CollageItem collageItem;

    @ViewById(R.id.seekHue)
    protected AdjustSeekBar seekHue;

    @ViewById(R.id.seekSaturation)
    protected AdjustSeekBar seekSaturation;

    /**
     * isTracking is true for moves in progress and false once a change is complete, letting the
     * receiver tell live previews from final values.
     */
    public interface HueSaturationCallback {

        void onHueChange(AdjustSeekBar seek, boolean isTracking);

        void onSaturationChange(AdjustSeekBar seek, boolean isTracking);
    }


    public HueSaturationFragment withCallback(HueSaturationCallback callback, OnFilterResetListener resetCallback) {
        this.callback = callback;
        this.resetCallback = resetCallback;
        return this;
    }

    public HueSaturationFragment withCollageItem(CollageItem item) {
        this.collageItem = item;
        return this;
    }

    @Click({R.id.btnResetHue, R.id.btnResetSaturation})
    protected void resetClick(View v) {
        // Overwritten in each case; a click from any other view id does nothing.
        FilterUtils.FilterType filterType = FilterUtils.FilterType.HUE;
        switch (v.getId()) {
            // The reset is handed on before the bar resets, as it runs at once and would drop the
            // default value the bar's reset queues; the default is then applied as a finished
            // change, which another bar's change cannot drop.
            case R.id.btnResetSaturation:
                filterType = FilterUtils.FilterType.SATURATION;
                if (resetCallback != null) resetCallback.onFilterReset(filterType);
                seekSaturation.reset();
                if (callback != null) callback.onSaturationChange(seekSaturation, false);
                break;
            case R.id.btnResetHue:
                filterType = FilterUtils.FilterType.HUE;
                if (resetCallback != null) resetCallback.onFilterReset(filterType);
                seekHue.reset();
                if (callback != null) callback.onHueChange(seekHue, false);
                break;
        }
    }

    @AfterViews
    protected void setupControls() {
        seekHue.setOnSeekBarChangeListener(new AdjustSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onHueChange(seek, true);
                }
            }

            @Override
            public void afterValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onHueChange(seek, false);
                }
            }
        });

        seekSaturation.setOnSeekBarChangeListener(new AdjustSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onSaturationChange(seek, true);
                }
            }

            @Override
            public void afterValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onSaturationChange(seek, false);
                }
            }
        });

        updateBars();
    }

    private void updateBars() {
        // changeSelectedItem can run before the views are injected; the view checks skip it then,
        // and setupControls loads the values once the bars exist.
        if (collageItem != null && seekHue != null && seekSaturation != null) {

            // The bar runs opposite to the stored hue: a stored 90 shows as 270, while the
            // endpoints 0 and 360 are kept as they are instead of swapping.
            float hue = 0;
            if (collageItem.getCurrentHue() == 360)
                hue = 360;
            else if (collageItem.getCurrentHue() == 0)
                hue = 0;
            else
                hue = 360 - collageItem.getCurrentHue();

            seekHue.setValue(hue, false);
            // Saturation is inverted as well: a stored 0.25 places the bar at 0.75.
            seekSaturation.setValue(1 - collageItem.getCurrentSaturation(), false);
        }
    }

    @Override
    public void changeSelectedItem(CollageItem changedItem) {
        this.collageItem = changedItem;
        updateBars();
    }
}
