/*
 * Shows a color picker for the collage frame in a PopupWindow placed at the bottom of the window,
 * and forwards each picked color to a ColorChangeListener. The popup is built only after the first
 * layout pass, when the root's height and screen position are known. getPopupHeight sizes it and
 * also records the screen height that the touch translation later needs. A touch interceptor lets
 * touches on picker parts reach the popup and passes other touches on to the activity. The popup
 * is dismissed when the view is destroyed or the fragment is detached.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.view.ColorAdjustControl;
import com.lorreria.vidgridfree.R;
import com.belveno.dev.common.utils.EnvironmentUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_frame_color)
public class FrameColorFragment extends AdjustFragment {
    private static final String TAG = FrameColorFragment.class.getSimpleName();

    /**
     * Callback for Select a Color.
     */
    public interface ColorChangeListener {
        void onColorChange(int color, float[] hsv, boolean isGrayscale);
    }

    private ColorChangeListener callback;

    /**
     * Set callback for {@link FrameColorFragment}
     *
     * @param callback Callback for Select a Color.
     * @return FrameColorFragment.
     */
    public FrameColorFragment withCallback(ColorChangeListener callback) {
        this.callback = callback;
        return this;
    }

    @ViewById(R.id.frameColorRoot)
    protected LinearLayout frameColorRoot;

    /**
     * Popup content and its controls; all of them are null until showColorPickerTab runs.
     */
    private View popupView;
    private ColorAdjustControl colorPicker;
    private ImageView btnGrayscale;

    /**
     * Seeded from the collage in setupControls and flipped by the popup's grayscale button.
     */
    private boolean isGrayscale;

    private PopupWindow popup;
    /**
     * Both are set by getPopupHeight and read by translatePopupTouchToScreen.
     */
    private int screenHeight;
    private int popupHeight;

    @SuppressLint("NewApi")
    @AfterViews
    protected void setupControls() {
        if (collage == null) return;
        isGrayscale = collage.isGrayscaleMode();
        ViewTreeObserver vto = frameColorRoot.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed at once so the popup is built only once per view, even though layout
                // passes repeat.
                frameColorRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showColorPickerTab();
            }
        });
    }

    /**
     * Show user interface of color picker controls.
     */
    private void showColorPickerTab() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_color_picker, null);
        popupView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_up));
        btnGrayscale = ButterKnife.findById(popupView, R.id.btnGrayscale);
        colorPicker = ButterKnife.findById(popupView, R.id.colorPicker);
        colorPicker.initColor(collage.getFrameColor(), collage.getCurrentHsv(), isGrayscale);
        setupColorModeButton();
        btnGrayscale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the local state and the picker only; nothing is sent to the callback
                // here.
                isGrayscale = !isGrayscale;
                setupColorModeButton();
                colorPicker.setGrayscaleMode(isGrayscale);
            }
        });
        colorPicker.setCallback(new ColorAdjustControl.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, float[] hsv, boolean isGrayscale) {
                if (callback != null) {
                    callback.onColorChange(color, hsv, isGrayscale);
                }
            }
        });
        // Must be computed before the popup is shown, because it also sets screenHeight for the
        // touch translation.
        popupHeight = getPopupHeight();
        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, popupHeight);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.d("POPUP", event.toString());
                // Consume event when clicking on color picker ui 
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                float x = event.getX();
                float y = event.getY();
                // Touches on the thumb or the hue strip stay with the popup, as do touches on the
                // SV area when not in grayscale mode, any down, move or up while the picker is
                // moving, and touches inside the grayscale button's bounds.
                if (colorPicker.isThumbTouched(event) || colorPicker.isHueTouched(event)
                        || (colorPicker.isSVTouched(event) && !colorPicker.isGrayscaleMode())
                        || (colorPicker.isMoving() && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP))
                        || (x >= btnGrayscale.getLeft() && x <= btnGrayscale.getRight()
                        && y >= btnGrayscale.getTop() && y <= btnGrayscale.getBottom())) {
                    return false;
                }
                // outside touch -> pass through to the activity
                if (getActivity() != null) {
                    // Other touches are shifted into screen coordinates and sent to the activity.
                    // The same event, already shifted, is then resent as ACTION_UP, so the
                    // activity sees each such touch end at once.
                    getActivity().dispatchTouchEvent(translatePopupTouchToScreen(event));
                    event.setAction(MotionEvent.ACTION_UP);
                    getActivity().dispatchTouchEvent(event);
                }
                // Returning false in every case lets the popup's own views handle the event as
                // well.
                return false;
            }
        });
        popup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Compute position for new popup window
     *
     * @param src motionevent that was dispatched in popup window
     * @return motion event in absolute screen positions
     */
    private MotionEvent translatePopupTouchToScreen(MotionEvent src) {
        // Assumes the popup's top sits at screenHeight - popupHeight; for example, a screen of
        // 1920 and a popup of 600 move y 100 to 1420. The event itself is changed, not copied.
        src.setLocation(src.getX(), src.getY() + screenHeight - popupHeight);
        return src;
    }

    /**
     * Get height for color picker popup window
     *
     * @return popup window height in pixels
     */
    private int getPopupHeight() {
        int height = frameColorRoot.getHeight();
        // screen height
        screenHeight = new EnvironmentUtils(getActivity()).getDisplayHeight();
        int[] location = new int[2];
        frameColorRoot.getLocationOnScreen(location);
        // Twice the distance from the root's vertical middle to the screen bottom, so the
        // bottom-placed popup is centered on the root. For example, screen 1920, root top 1600 and
        // height 200 give (1920-1600-100)*2 = 440, spanning 1480 to 1920 with its middle at 1700.
        int neededHeight = (screenHeight - location[1] - height / 2) * 2;
        Log.d(TAG, String.format("Needed popup height = %d", neededHeight));
        return neededHeight;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup content slides down when the view goes away, and the popup goes with the view,
        // as a new view builds a new one.
        if (popupView != null) {
            popupView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fragment_slide_down));
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Covers a detach while the popup is still showing; the isShowing check skips a popup
        // already dismissed in onDestroyView.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Setup Button style when change color picker mode.
     */
    private void setupColorModeButton() {
        // Called when the popup is built and after each toggle, so the icon tracks isGrayscale.
        btnGrayscale.setImageResource(isGrayscale ? R.drawable.color_slide : R.drawable.gray_slide);
    }
}
