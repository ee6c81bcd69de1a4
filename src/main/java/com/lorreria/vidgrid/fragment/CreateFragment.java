/*
 * Runs the collage editing screen: toolbar buttons open tabbed panels on adjustToolbar, and the
 * panels' callbacks write their changes into the collage model and its cell views. When a panel
 * opens, a copy of the collage is kept in restoreCollage and collageHasUnappliedChanges is
 * cleared; each edit sets the flag again, and cancelling the panel puts the copy back and rebuilds
 * the layout. Image adjustments go through adjust, which runs an AdjustRunnable at once or queues
 * one on adjustHandler, and each run touches the selected cell or, with none selected, every cell.
 * Trimming goes to another activity, and its result is written back at the index remembered when
 * it started.
 */
package com.lorreria.vidgrid.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.activity.PreviewActivity_;
import com.lorreria.vidgrid.activity.TrimActivity_;
import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.fragment.adjusttoolbar.AdjustFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.AudioFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.AudioFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.BrightnessContrastFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.BrightnessContrastFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FilterSelectFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FilterSelectFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FrameBorderFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FrameBorderFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FrameColorFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FrameColorFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FrameSelectFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.FrameSelectFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.HueSaturationFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.HueSaturationFragment_;
import com.lorreria.vidgrid.fragment.adjusttoolbar.ReorderVideoFragment;
import com.lorreria.vidgrid.fragment.adjusttoolbar.ReorderVideoFragment_;
import com.lorreria.vidgrid.model.AudioOverlay;
import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.model.Filter;
import com.lorreria.vidgrid.model.Frame;
import com.lorreria.vidgrid.model.MediaCollageItem;
import com.lorreria.vidgrid.utils.FilterUtils;
import com.lorreria.vidgrid.view.AdjustSeekBar;
import com.lorreria.vidgrid.view.AdjustToolbar;
import com.lorreria.vidgrid.view.CollagePreview;
import com.lorreria.vidgrid.view.ToolBar;
import com.lorreria.vidgrid.view.collageview.CollageCellView;
import com.lorreria.vidgrid.view.collageview.CollageLayout;
import com.lorreria.vidgridfree.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_create)
public class CreateFragment extends CollageFragment
        implements ToolBar.ButtonClickListener,
        FrameSelectFragment.FrameSelectCallback,
        FrameBorderFragment.FrameBorderCallback,
        FilterSelectFragment.FilterSelectCallback,
        BrightnessContrastFragment.BrightnessContrastCallback,
        HueSaturationFragment.HueSaturationCallback,
        AudioFragment.AudioCallback,
        AdjustToolbar.OnOperationCompleteListener,
        FrameColorFragment.ColorChangeListener,
        CollageLayout.OnItemSetOrderListener,
        AdjustFragment.OnFilterResetListener,
        CollageLayout.OnItemSelect,
        ReorderVideoFragment.VideoOrderListener {

    /**
     * Request code that routes the trim activity's result to onTrimResult.
     */
    private static final int RC_TRIM = 11;

    /**
     * Milliseconds a delayed slider change waits for each cell it will touch; adjust scales it by
     * the item count when no cell is selected.
     */
    private static final int ADJUST_DELAY = 400;

    @ViewById
    protected FrameLayout touchOverlay;

    @ViewById(R.id.collageLayout)
    protected CollageLayout collageLayout;

    @ViewById
    protected CollagePreview collagePreview;

    @ViewById
    protected RelativeLayout layoutPlay;

    @ViewById(R.id.toolbar)
    protected ToolBar toolbar;

    @ViewById(R.id.adjustToolbar)
    protected AdjustToolbar adjustToolbar;

    /**
     * Set by every edit callback and cleared when a snapshot is taken; restoreCollageState swaps
     * the snapshot back in only while this is true.
     */
    private boolean collageHasUnappliedChanges;

    /**
     * Copy of the collage taken when a panel opens; it is dropped whenever a panel completes or is
     * cancelled.
     */
    private Collage restoreCollage;

    /**
     * Position, in the collage's item list, of the item sent to trimming, kept until its result
     * comes back.
     */
    private int editedItemIndex;

    private Handler adjustHandler;

    /**
     * The single delayed adjustment waiting on adjustHandler, or null; adjust never queues a
     * second one beside it.
     */
    private Runnable queuedAdjustRunnable;

    /**
     * Media items in the order the user tapped them in reorder mode; a new list is made when the
     * InOrder option is chosen.
     */
    private List<MediaCollageItem> itemsToReorder;

    /**
     * Runs once the views are bound and again from restoreCollageState after the collage is
     * replaced, so it rebuilds the layout from the current collage's frame, resets the collage and
     * registers this fragment with the toolbars and layout each time.
     */
    @AfterViews
    protected void setupControls() {
        iabHelper = TheApp.getApp().getIabHelper();
        adjustHandler = new Handler();
        if (collage != null) {
            changeFrame(collage.getFrameOrDefault());
            collage.reset();
        }
        toolbar.setButtonClickListener(this);
        adjustToolbar.setOnOperationCompleteListener(this);
        collageLayout.setOnItemSetOrderListener(this);
        collageLayout.setOnItemSelectListener(this);
    }

    protected boolean btnTrim() {
        boolean canTrim = false;
        CollageCellView view = collageLayout.getSelectedView();
        // Only a cell holding a MediaCollageItem can be trimmed; no selection, an empty cell or an
        // image cell shows a hint and returns false.
        if (view == null || view.getCollageItem() == null || !(view.getCollageItem() instanceof MediaCollageItem)) {
            showOkDialog(R.string.alert_select_video);
        } else {
            canTrim = true;
            Intent intent =
                    TrimActivity_.intent(getActivity())
                            .collageItem((MediaCollageItem) view.getCollageItem())
                            .get();
            startActivityForResult(intent, RC_TRIM);
            // The index is read from the collage now, because the result arrives later in
            // onTrimResult and is put back at this position.
            editedItemIndex = collage.getItemIndex(view.getCollageItem());
        }
        return canTrim;
    }

    @OnActivityResult(RC_TRIM)
    protected void onTrimResult(int resultCode, Intent response) {
        // The returned item replaces the original at the same index, and the layout child at that
        // index is given it, which relies on the children being in the same order as the collage
        // items.
        if (resultCode == Activity.RESULT_OK) {
            collage.getItems().remove(editedItemIndex);
            collage.getItems().add(editedItemIndex,
                    (CollageItem) response.getParcelableExtra("extra.collage.item"));
            CollageCellView v = (CollageCellView) collageLayout.getChildAt(editedItemIndex);
            v.setCollageItem(collage.getItems().get(editedItemIndex));
            v.resetFilter();
            v.processAndDisplay();
        }
        // The toolbar is reset on any result, including a cancelled trim.
        toolbar.reset();
    }

    @Override
    public boolean onButtonClicked(ToolBar.ButtonType buttonType) {
        // check if we have any images
        boolean hasImages = false;
        // hasImages becomes true at the first item that is not a MediaCollageItem; for example two
        // videos and one photo give true, which Edit and Effects require before they open.
        for (CollageItem item : collage.getItems()) {
            if (!(item instanceof MediaCollageItem)) {
                hasImages = true;
                break;
            }
        }

        CollageCellView view = collageLayout.getSelectedView();
        // The return value reports whether the button took effect: panel tools, Reset, Swap,
        // Preview and Reorder return true, Rotate always returns false, Trim returns whether the
        // trim activity started, and a premium refusal or a collage with no images returns false.
        switch (buttonType) {
            case Reset:
                collageLayout.setSwapMode(false);
                collageLayout.setReoderMode(false);
                return true;
            case Swap:
                adjustToolbar.showHide();
                collageLayout.setSwapMode(true);
                collageLayout.setReoderMode(false);
                collageLayout.setLocked(false);
                return true;
            case Preview:
                PreviewActivity_.intent(getActivity()).start();
                return true;
            case Frames:
                adjustToolbar.show(
                        FrameSelectFragment_.builder().build().withCallback(this).withCollage(collage),
                        FrameBorderFragment_.builder().build().withCallback(this).withCollage(collage),
                        FrameColorFragment_.builder().build().withCallback(this).withCollage(collage));
                adjustToolbar.setTabCaptions(R.string.frames, R.string.border, R.string.color);
                toolbar.hideToolbar();
                break;
            case Edit:
                if (!hasImages) {
                    showOkDialog(R.string.alert_no_photos);
                    adjustToolbar.hide();
                    return false;
                }

                // Both panels get the selected cell's item, or null when nothing is selected, in
                // which case each change applies to every cell through AdjustRunnable.run.
                adjustToolbar.show(
                        BrightnessContrastFragment_.builder().build().withCallback(this, this)
                                .withCollageItem(view == null ? null : view.getCollageItem()),
                        HueSaturationFragment_.builder().build().withCallback(this, this)
                                .withCollageItem(view == null ? null : view.getCollageItem()));
                adjustToolbar.setTabCaptions(R.string.edit, R.string.adjust);
                toolbar.hideToolbar();
                break;
            case Effects:
                if (!hasImages) {
                    showOkDialog(R.string.alert_no_photos);
                    adjustToolbar.hide();
                    return false;
                }
                adjustToolbar.show(FilterSelectFragment_.builder().build().withCallback(this)
                        .withCollageItem(view == null ? null : view.getCollageItem()));
                adjustToolbar.setTabCaptions(R.string.effects);
                toolbar.hideToolbar();
                break;
            case Trim:
                return btnTrim();
            case Rotate:
                if (view != null && view.getCollageItem() != null) {
                    // The item is reset and the view's filter cleared before the 90 degree turn,
                    // then the cell redraws; no panel opens, so no snapshot is taken.
                    view.getCollageItem().reset(false, false, false);
                    view.resetFilter();
                    view.getCollageItem().rotate90Left();
                    view.processAndDisplay();
                } else {
                    showOkDialog(R.string.alert_select_photo_video);
                }
                return false;
            case Audio:
                // Audio and Reorder need the premium flag; without it the purchase dialog is shown
                // instead.
                if (!TheApp.getApp().isPremium()) {
                    showBuyDialog();
                    return false;
                }
                // The audio panel is the one tool that keeps the preview visible past the shared
                // tail of this method.
                collagePreview.setVisibility(View.VISIBLE);
                collagePreview.setCollage(collage);
                adjustToolbar.show(AudioFragment_.builder().build().withCallback(this).withCollage(collage));
                adjustToolbar.setTabCaptions(R.string.audio);
                collageLayout.setLocked(false);
                toolbar.hideToolbar();
                break;
            case Reorder:
                if (!TheApp.getApp().isPremium()) {
                    showBuyDialog();
                    return false;
                }
                adjustToolbar.show(ReorderVideoFragment_.builder().build().withCallback(this).withCollage(collage));
                adjustToolbar.setTabCaptions(R.string.reorder);
                toolbar.hideToolbar();
                // The tip is shown only the first time, and the preference is cleared straight
                // after.
                if (TheApp.getApp().getPrefs().isFirstTimeReorder()) {
                    showOkDialog(R.string.alert_play_order_tip, R.string.how_to_reorder);
                    TheApp.getApp().getPrefs().setFirstTimeReorder(false);
                }
                // Reorder takes its snapshot here and returns early, so the tail below, which
                // would stop and hide the preview, is skipped.
                saveCollageState();
                return true;
            default:
                return false;
        }

        // remember collage state
        if (buttonType != ToolBar.ButtonType.Audio) {
            // Frames, Edit and Effects stop and hide the preview; Audio keeps it playing for the
            // panel.
            collagePreview.stop(false);
            collagePreview.setVisibility(View.GONE);
        }
        collageLayout.setSwapMode(false);
        collageLayout.setReoderMode(false);
        // The snapshot is taken after the panel opens but before any edit, so a cancel returns the
        // collage to this point.
        saveCollageState();

        return true;
    }

    @Override
    public void onFrameSelect(Frame frame) {
        // With a cell selected only that cell is reset; otherwise every cell is. The layout is
        // then rebuilt from the new frame and the flag is set.
        collage.setFrame(frame);
        CollageCellView selected = collageLayout.getSelectedView();
        if (selected != null) {
            selected.resetFilter();
            if (selected.getCollageItem() != null) selected.getCollageItem().reset(false, true, true);
        } else {
            for (int i = 0; i < collageLayout.getChildCount(); i++) {
                CollageCellView v = (CollageCellView) collageLayout.getChildAt(i);
                v.resetFilter();
                if (v.getCollageItem() != null) v.getCollageItem().reset(false, true, true);
            }
        }
        changeFrame(frame);
        collageHasUnappliedChanges = true;
    }

    @Override
    public void onFrameWidthSelect(int width) {
    }

    @Override
    public void onFrameColorSelect(int color) {
    }

    private void changeFrame(Frame frame) {
        // Rebuilds the cell layout from the frame's XML path and then binds the collage to it;
        // used at setup and on each frame choice.
        collageLayout.build(frame.getXmlPath());
        collageLayout.setCollage(collage);
    }

    @Override
    public void onFilterSelect(final FilterUtils.FilterType filterType) {
        // NOFILTER first resets the selected cell, or every cell, with all three reset flags true,
        // and then still goes through adjust to set a NOFILTER blend filter.
        if (filterType == FilterUtils.FilterType.NOFILTER) {
            // special case
            CollageCellView selected = collageLayout.getSelectedView();
            if (selected != null) {
                selected.resetFilter();
                if (selected.getCollageItem() != null) selected.getCollageItem().reset(true, true, true);
            } else {
                for (int i = 0; i < collageLayout.getChildCount(); i++) {
                    CollageCellView v = (CollageCellView) collageLayout.getChildAt(i);
                    v.resetFilter();
                    if (v.getCollageItem() != null) v.getCollageItem().reset(true, true, true);
                }
            }
        }

        adjust(new AdjustRunnable() {
            @Override
            protected void adjust(CollageItem item) {
                item.setBlendFilter(new Filter(filterType));
            }

            @Override
            protected void adjustView(CollageCellView v) {
                v.resetFilter();
                v.getCollageItem().reset(true, false, false);
            }
        }, false);
    }

    @Override
    public void onBrightnessChange(final AdjustSeekBar bar, boolean delayed) {
        adjust(new AdjustRunnable() {
            @Override
            protected void adjust(CollageItem item) {
                // The bar is read when the runnable runs, not when it is queued, so a delayed run
                // uses the slider's latest value.
                item.setCurrentBrightness(bar.getValue());
            }
        }, delayed);
    }

    @Override
    public void onContrastChange(final AdjustSeekBar bar, boolean delayed) {
        adjust(new AdjustRunnable() {
            @Override
            protected void adjust(CollageItem item) {
                item.setCurrentContrast(bar.getValue());
            }
        }, delayed);
    }

    @Override
    public void onHueChange(final AdjustSeekBar bar, boolean delayed) {
        adjust(new AdjustRunnable() {
            @Override
            protected void adjust(CollageItem item) {
                int hue;
                // The bar value is mirrored: 90 gives 270 and 300 gives 60, while the two ends 0
                // and 360 are kept as they are.
                if (bar.getValue() == 0) {
                    hue = 0;
                } else if (bar.getValue() == 360) {
                    hue = 360;
                } else {
                    hue = (int) (360 - bar.getValue());
                }
                Log.d("HUE", String.format("hue=%d", hue));
                item.setCurrentHue(hue);
            }
        }, delayed);
    }

    @Override
    public void onSaturationChange(final AdjustSeekBar bar, boolean delayed) {
        adjust(new AdjustRunnable() {
            @Override
            protected void adjust(CollageItem item) {
                // The stored saturation is one minus the bar value, so a bar value of 0 stores 1.
                item.setCurrentSaturation(1 - bar.getValue());
            }
        }, delayed);
    }

    @Override
    public void onOperationComplete(boolean canceled) {
        collageLayout.setLocked(false);
        collageLayout.setReoderMode(false);
        // On cancel, the five tools that took a snapshot on opening restore it; any other pressed
        // button leaves the collage as it is.
        if (canceled) {
            switch (toolbar.getPressedButton()) {
                case Effects:
                case Frames:
                case Edit:
                case Reorder:
                case Audio:
                    restoreCollageState();
                    break;
                default:
                    break;
            }
        } else {
            switch (toolbar.getPressedButton()) {
                default:
                    break;
            }
        }
        // The snapshot is dropped on both paths, so a later cancel cannot restore a stale copy.
        restoreCollage = null;

        if (toolbar.getVisibility() == View.GONE)
            toolbar.showToolbar();
        toolbar.reset();

        // The preview is also unmuted here, because recording in the audio panel mutes it.
        if (collagePreview.getVisibility() == View.VISIBLE) {
            collagePreview.stop(false);
            collagePreview.setVisibility(View.GONE);
            collagePreview.setMute(false);
        }
    }

    private void saveCollageState() {
        // The snapshot is a new Collage built from the current one, and clearing the flag means a
        // cancel with no edit keeps the live collage.
        restoreCollage = new Collage(collage);
        collageHasUnappliedChanges = false;
    }

    private void restoreCollageState() {
        // A delayed adjustment still queued is dropped, so it cannot redo the cancelled change.
        adjustHandler.removeCallbacks(queuedAdjustRunnable);
        queuedAdjustRunnable = null;
        // With changes pending, the snapshot becomes the live collage, is handed to the app
        // object, and setupControls rebuilds the layout around it.
        if (collageHasUnappliedChanges) {
            collage = restoreCollage;
            TheApp.getApp().setCollage(collage);
            setupControls();
        }
    }

    private void showOkDialog(int msgId) {
        // Shows an OK-only dialog titled with the app name and with the message centred when its
        // view is found.
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(R.string.app_name);
        dlg.setMessage(msgId);
        dlg.setPositiveButton(android.R.string.ok, null);
        AlertDialog dlgShw = dlg.show();

        TextView txtMessage = ButterKnife.findById(dlgShw, android.R.id.message);
        if (txtMessage != null)
            txtMessage.setGravity(Gravity.CENTER);
    }

    private void showOkDialog(int msgId, int titleId) {
        // Same dialog as the one-argument form, but with a title chosen by the caller.
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle(titleId);
        dlg.setMessage(msgId);
        dlg.setPositiveButton(android.R.string.ok, null);
        AlertDialog dlgShw = dlg.show();

        TextView txtMessage = ButterKnife.findById(dlgShw, android.R.id.message);
        if (txtMessage != null)
            txtMessage.setGravity(Gravity.CENTER);
    }

    @Override
    public void onThicknessChange(int thickness) {
        // The thickness goes to the layout, and the flag lets a cancel bring back the snapshot.
        collageLayout.setFrameWidth(thickness);
        collageHasUnappliedChanges = true;
    }

    @Override
    public void onColorChange(int color, float[] hsv, boolean grayscaleMode) {
        // The HSV values are kept on the collage and the colour is applied to the layout.
        collage.setCurrentHsv(hsv);
        collageLayout.setFrameColor(color, hsv, grayscaleMode);
        collageHasUnappliedChanges = true;
    }

    @Override
    public void onAudioPicked(AudioOverlay audioOverlay) {
        collage.setAudioOverlay(audioOverlay);
        collageHasUnappliedChanges = true;
        // The preview is stopped and given the collage again so the next play uses the new
        // overlay.
        collagePreview.stop(false);
        collagePreview.setCollage(collage);
    }

    @Override
    public void onItemSetOrder(CollageCellView item) {
        // A cell with order 0 has not been numbered yet; a tap gives it the next number and
        // appends its item, and a second tap on a numbered cell is ignored. With three videos the
        // taps give 1, 2 and 3, and the third tap calls reorder with the full list.
        if (item.getOrder() == 0) {
            item.setOrder(itemsToReorder.size() + 1);
            itemsToReorder.add((MediaCollageItem) item.getCollageItem());
            if (itemsToReorder.size() == collage.getMediaItemsCount())
                collage.reorder(itemsToReorder);
        }
    }

    @Override
    public void onFilterReset(final FilterUtils.FilterType filterType) {
        // Removes the filter of the given type from each affected image item and marks its filter
        // as not applied, running at once instead of being queued.
        adjust(new AdjustRunnable() {

            @Override
            protected void adjust(CollageItem item) {
                Filter filter = item.findFilterByType(filterType);
                item.getFilters().remove(filter);
                item.setFilterApplied(false);
            }
        }, false);

    }

    @Override
    public void onDestroyView() {
        // Runs before the generated subclass drops the views, and also when Next keeps this
        // screen on the back stack, so an open panel's popup goes with the screen and a queued
        // adjustment does not run once the views are gone.
        super.onDestroyView();
        // Hiding the panel also closes a popup it may have open.
        if (adjustToolbar != null && adjustToolbar.getVisibility() == View.VISIBLE)
            adjustToolbar.hide();
        adjustHandler.removeCallbacks(queuedAdjustRunnable);
        queuedAdjustRunnable = null;
    }

    // Immediate adjustments cancel a queued one; delayed ones are dropped while another is still queued
    private void adjust(AdjustRunnable run, boolean delayed) {
        // An immediate change removes any queued run first, so the older delayed value cannot
        // overwrite it later.
        if (!delayed) {
            if (queuedAdjustRunnable != null) {
                adjustHandler.removeCallbacks(queuedAdjustRunnable);
                queuedAdjustRunnable = null;
            }
            run.run();
        } else {
            // While one run is queued further delayed changes are dropped, so a moving slider
            // gives at most one redraw per delay, and that run reads the slider when it fires.
            if (queuedAdjustRunnable == null) {
                // The delay is 400 ms for a selected cell, or 400 ms per item otherwise; three
                // items give 1200 ms.
                int delay = (collageLayout.getSelectedView() != null ? ADJUST_DELAY
                        : collage.getItems().size() * ADJUST_DELAY);
                queuedAdjustRunnable = run;
                adjustHandler.postDelayed(run, delay);
            }
        }
    }

    @Override
    public void onItemSelect(CollageCellView item) {
        // Only the Edit and Effects panels follow the selection, since their panels show the
        // selected item's values.
        if (toolbar.getPressedButton() == ToolBar.ButtonType.Edit
                || toolbar.getPressedButton() == ToolBar.ButtonType.Effects) {
            adjustToolbar.changeSelectedItem(item == null ? null : item.getCollageItem());
        }
    }

    /**
     * Applies one change to the selected cell, or to every cell when none is selected; subclasses
     * supply adjust and may override adjustView.
     */
    private abstract class AdjustRunnable implements Runnable {

        @Override
        public final void run() {
            // Cleared first so that, once this run starts, the next delayed change can be queued.
            queuedAdjustRunnable = null;
            CollageCellView view = collageLayout.getSelectedView();
            if (view != null)
                process(view);
            else {
                for (int i = 0; i < collageLayout.getChildCount(); i++) {
                    process((CollageCellView) collageLayout.getChildAt(i));
                }
            }
        }

        protected abstract void adjust(CollageItem item);

        protected void adjustView(CollageCellView v) {
            // do nothing
        }

        private void process(CollageCellView v) {
            // Empty cells and media cells are skipped, so adjustments touch only image items; each
            // touched cell redraws and marks the collage as changed.
            if (v.getCollageItem() != null && !(v.getCollageItem() instanceof MediaCollageItem)) {
                adjustView(v);
                adjust(v.getCollageItem());
                v.processAndDisplay();
                collageHasUnappliedChanges = true;
            }
        }
    }

    @Override
    public void onStartRecord() {
        // The preview restarts muted while audio is recorded, and onStopRecord unmutes it.
        collagePreview.stop(false);
        collagePreview.setMute(true);
        collagePreview.play();
    }

    @Override
    public void onStopRecord() {
        collagePreview.stop(false);
        collagePreview.setMute(false);
    }

    @Override
    public void onStartAudioSelect() {
        collagePreview.stop(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A visible preview is stopped when the screen pauses.
        if (collagePreview.getVisibility() == View.VISIBLE)
            collagePreview.stop(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onVideoOrderListener(ReorderVideoFragment.VideoOrder order) {
        // InOrder enters tap-to-number mode with a new list, Simlultaneously leaves that mode and
        // clears the collage's order, and either choice marks the collage as changed.
        switch (order) {
            case InOrder:
                collageLayout.setReoderMode(true);
                collageLayout.setLocked(false);
                itemsToReorder = new ArrayList<>();
                break;
            case Simlultaneously:
                collageLayout.setReoderMode(false);
                collage.resetOrder();
                break;
            default:
                break;
        }
        collageHasUnappliedChanges = true;
    }

}
