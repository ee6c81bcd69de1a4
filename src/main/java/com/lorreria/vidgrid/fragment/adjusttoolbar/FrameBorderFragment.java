/*
 * Drives a border thickness bar, a hue bar and a grayscale toggle for the collage frame, and
 * forwards each change to a FrameBorderCallback. setupControls sizes and seeds the thickness bar
 * from the collage. The hue and the grayscale flag are kept in fields so the toggle can recompute
 * the color from the last hue.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.widget.ImageView;

import com.lorreria.vidgrid.utils.BitmapUtils;
import com.lorreria.vidgrid.view.AdjustSeekBar;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_frame_border)
public class FrameBorderFragment extends AdjustFragment {
    private int borderWidth;
    private int borderColor;
    private int hue;
    /**
     * Starts false on every new instance rather than being read from the collage.
     */
    private boolean isGrayscale;

    private FrameBorderCallback callback;

    public interface FrameBorderCallback {
        void onThicknessChange(int thickness);

        void onColorChange(int color, float[] hsv, boolean isGrayscale);
    }

    public FrameBorderFragment withCallback(FrameBorderCallback callback) {
        this.callback = callback;
        return this;
    }


    @ViewById(R.id.seekThickness)
    protected AdjustSeekBar seekThickness;
    @ViewById(R.id.seekColor)
    protected AdjustSeekBar seekColor;
    @ViewById(R.id.btnGrayscale)
    protected ImageView btnGrayscale;

    @AfterViews
    protected void setupControls() {
        if (collage == null) return;
        hue = getHueFromSeekbar(seekColor.getValue());
        // The thickness limit is a share of the collage's max border size: half for fewer than two
        // items, 0.66 for two and 0.75 for more. For example, a max of 40 with three items gives
        // 30.
        float scale = .5f;
        if (collage.getItems().size() == 2) scale = .66f;
        else if (collage.getItems().size() > 2) scale = .75f;
        seekThickness.setMaxValue(collage.getMaxBorderSize() * scale);
        seekThickness.setOnSeekBarChangeListener(new AdjustSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onValueChange(AdjustSeekBar seek) {
                if (callback != null) callback.onThicknessChange((int) seek.getValue());
            }

            @Override
            public void afterValueChange(AdjustSeekBar seek) {

            }
        });
        seekThickness.setValue(collage.getFrameWidth());
        seekColor.setOnSeekBarChangeListener(new AdjustSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onValueChange(AdjustSeekBar seek) {
                hue = getHueFromSeekbar(seek.getValue());
                borderColor = getColorFromHue(hue);
                // The hsv array always carries full saturation and value, even in grayscale mode,
                // where only the int color is converted.
                if (callback != null) callback.onColorChange(borderColor, new float[] {hue, 1f, 1f}, isGrayscale);
            }

            @Override
            public void afterValueChange(AdjustSeekBar seek) {

            }
        });
    }

    private int getHueFromSeekbar(float value) {
        // Inverts the bar and rescales it to degrees with integer math: 0 gives 360 and 255 gives
        // 0. A value of 127.9 truncates to 127, giving 128*360/255 = 180.
        return (255 - (int) value) * 360 / 255;
    }

    private int getColorFromHue(int hue) {
        int color = BitmapUtils.getColorFromHue(hue);
        if (isGrayscale) color = BitmapUtils.getGrayscaleColor(color);
        return color;
    }


    @Click(R.id.btnGrayscale)
    protected void grayscaleClick() {
        isGrayscale = !isGrayscale;
        btnGrayscale.setImageResource(isGrayscale ? R.drawable.color_slide : R.drawable.gray_slide);
        // Recomputes from the stored hue, so toggling changes the color without moving the bar.
        borderColor = getColorFromHue(hue);
        if (callback != null) callback.onColorChange(borderColor, new float[] {hue, 1f, 1f}, isGrayscale);
    }
}
