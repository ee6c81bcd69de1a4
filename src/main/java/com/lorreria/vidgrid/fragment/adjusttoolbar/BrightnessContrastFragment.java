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

/**
 * Adjust panel with one seek bar for the selected item's brightness and one for its contrast.
 */
@EFragment(R.layout.fragment_brithness_contrast)
public class BrightnessContrastFragment extends AdjustFragment {
    /**
     * Callbacks for when changing brightness or contrast.
     */
    public interface BrightnessContrastCallback {
        /**
         * isActive is true while the value is changing and false once the change has finished.
         */
        void onBrightnessChange(AdjustSeekBar seek, boolean isActive);

        void onContrastChange(AdjustSeekBar seek, boolean isActive);

    }

    private BrightnessContrastCallback callback;
    private AdjustFragment.OnFilterResetListener resetCallback;

    @ViewById(R.id.seekBrightness)
    protected AdjustSeekBar seekBrightness;

    @ViewById(R.id.seekContrast)
    protected AdjustSeekBar seekContrast;

    private CollageItem collageItem;

    /**
     * Set callback for {@link BrightnessContrastFragment}.
     *
     * @param callback      Callbacks for when changing brightness or contrast event.
     * @param resetCallback Callback for notify reset on some filter of {@link CollageItem}.
     * @return BrightnessContrastFragment.
     */
    public BrightnessContrastFragment withCallback(BrightnessContrastCallback callback, AdjustFragment.OnFilterResetListener resetCallback) {
        this.callback = callback;
        this.resetCallback = resetCallback;
        return this;
    }

    /**
     * Current selected {@link CollageItem}
     *
     * @param item Selected {@link CollageItem}.
     * @return BrightnessContrastFragment.
     */
    public BrightnessContrastFragment withCollageItem(CollageItem item) {
        collageItem = item;
        return this;
    }

    /**
     * Initialize UI Controls.
     */
    @AfterViews
    protected void setupControls() {
        // Each bar reports twice, once per change with true and once after the change with false.
        // With no callback set, changes go nowhere.
        seekBrightness.setOnSeekBarChangeListener(new AdjustSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onBrightnessChange(seek, true);
                }
            }

            @Override
            public void afterValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onBrightnessChange(seek, false);
                }
            }
        });
        seekContrast.setOnSeekBarChangeListener(new AdjustSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onContrastChange(seek, true);
                }
            }

            @Override
            public void afterValueChange(AdjustSeekBar seek) {
                if (callback != null) {
                    callback.onContrastChange(seek, false);
                }
            }
        });
        // This runs after the listeners are attached, so the bars open at the selected item's
        // current values.
        updateBars();
    }

    /**
     * Update the brightness and contrast {@link AdjustSeekBar} levels.
     */
    private void updateBars() {
        // This is called from view setup and from changeSelectedItem, which may come before the
        // views exist or with no item. In either case the bars are left as they are.
        if (collageItem == null || seekBrightness == null || seekContrast == null) return;
        seekBrightness.setValue(collageItem.getCurrentBrightness(), false);
        seekContrast.setValue(collageItem.getCurrentContrast(), false);
    }

    /**
     * Click handler for reset event.
     *
     * @param v UI control clicked.
     */
    @Click({R.id.btnResetBrightness, R.id.btnResetContrast})
    protected void resetClick(View v) {
        FilterUtils.FilterType type;
        switch (v.getId()) {
            // Each reset button resets only its own seek bar. The reset is handed on first, as it
            // runs at once and would drop the default value the bar's reset queues; the default
            // is then applied as a finished change, which another bar's change cannot drop.
            case R.id.btnResetBrightness:
                type = FilterUtils.FilterType.BRIGHTNESS;
                if (resetCallback != null) resetCallback.onFilterReset(type);
                seekBrightness.reset();
                if (callback != null) callback.onBrightnessChange(seekBrightness, false);
                break;
            case R.id.btnResetContrast:
                type = FilterUtils.FilterType.CONTRAST;
                if (resetCallback != null) resetCallback.onFilterReset(type);
                seekContrast.reset();
                if (callback != null) callback.onContrastChange(seekContrast, false);
                break;
        }
    }

    /**
     * Method for change current selected {@link CollageItem}.
     *
     * @param item CollageItem to be current selected.
     */
    @Override
    public void changeSelectedItem(CollageItem item) {
        // The item is stored first so that updateBars reads the newly selected item.
        collageItem = item;
        updateBars();
    }
}
