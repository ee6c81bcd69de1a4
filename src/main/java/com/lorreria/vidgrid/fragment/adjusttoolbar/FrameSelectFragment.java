/*
 * Fills a layout with one thumbnail per frame of the collage and tells a callback which frame the
 * user taps. initView runs after view injection, reads the frame list and the item count from the
 * inherited collage, and tags each inflated view with its Frame so the click listener can recover
 * it. initView and the listener share selectedView and use one colour rule: text_a0 for the
 * selected frame whose cell count equals the item count, gray_61 for a selected frame that
 * differs, gray_75 for an unselected matching frame, and no background (or transparent after a
 * tap) otherwise.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.model.Frame;
import com.lorreria.vidgridfree.R;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.adjust_frame_select)
public class FrameSelectFragment extends AdjustFragment {

    private static final String TAG = FrameSelectFragment.class.getSimpleName();

    /**
     * Set through withCallback; when null, taps only move the highlight. Only onFrameSelect is
     * called from this class.
     */
    protected FrameSelectCallback callback;

    @ViewById(R.id.framesLayout)
    protected LinearLayout framesLayout;

    /**
     * View of the frame whose id equals the collage's current frame id; its tag is that Frame.
     * Stays null if no listed frame has that id.
     */
    private View selectedView;

    public interface FrameSelectCallback {

        void onFrameSelect(Frame frame);

        void onFrameWidthSelect(int value);

        void onFrameColorSelect(int value);

    }

    public FrameSelectFragment withCallback(FrameSelectCallback callback) {
        this.callback = callback;
        return this;
    }

    @AfterViews
    protected void initView() {
        if (collage != null) {
            try {
                List<Frame> frames = collage.getFrames();
                // A frame counts as matching when its cell count equals this item count, e.g. with
                // 4 items every 4-cell frame gets a grey background.
                int count = collage.getItems().size();

                LayoutInflater inflater = getActivity().getLayoutInflater();
                for (Frame frame : frames) {
                    // Inflated without a parent; addView below attaches it to framesLayout.
                    View frameView = inflater.inflate(R.layout.item_thumbnail,null);
                    // Selection is decided by id, not by object identity, so a separately loaded
                    // Frame still matches the collage's current one.
                    if(collage.getFrame() != null && collage.getFrame().getId() == frame.getId()) {
                        if(frame.getCellCount() == count) {
                            frameView.setBackgroundResource(R.color.text_a0);
                        } else {
                            frameView.setBackgroundResource(R.color.gray_61);
                        }
                        selectedView = frameView;
                    } else if(frame.getCellCount() == count){
                        frameView.setBackgroundResource(R.color.gray_75);
                    }
                    ImageView image = ButterKnife.findById(frameView, R.id.image);
                    // getIdentifier returns 0 when no drawable has that name, in which case the
                    // thumbnail keeps whatever image the item layout gives it.
                    int id = getResources().getIdentifier(frame.getIconName(), "drawable", getActivity().getPackageName());
                    if(id > 0) {
                        image.setImageResource(id);
                    }
                    // The click listener reads the Frame back from this tag, so every added view
                    // must carry one.
                    frameView.setTag(frame);
                    frameView.setOnClickListener(itemClick);
                    framesLayout.addView(frameView);
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                // The database error is logged and rethrown unchecked, so the fragment never shows
                // a partial list silently.
                throw new RuntimeException(e);
            }
        }
    }

    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback hears about every tap, including a tap on the already selected view,
            // before any highlight changes.
            if (callback != null) {
                callback.onFrameSelect((Frame) v.getTag());
            }
            Frame clickedFrame = (Frame) v.getTag();
            Frame selectedFrame = selectedView != null ? (Frame) selectedView.getTag() : null;
            int count = collage.getItems().size();
            // The old selection falls back to gray_75 if it matches the item count or transparent
            // if not, and the tapped view takes text_a0 or gray_61; e.g. 3 items, tapping a 3-cell
            // frame while a 4-cell one is selected gives the old view transparent and the new one
            // text_a0.
            if(selectedView != null && !v.equals(selectedView)) {
                if (clickedFrame.getCellCount() == count) {
                    if (selectedFrame.getCellCount() == count) {
                        selectedView.setBackgroundResource(R.color.gray_75);
                    } else {
                        selectedView.setBackgroundResource(R.color.transparent);
                    }
                    v.setBackgroundResource(R.color.text_a0);
                } else {
                    if (selectedFrame.getCellCount() != count) {
                        selectedView.setBackgroundResource(R.color.transparent);
                    } else {
                        selectedView.setBackgroundResource(R.color.gray_75);
                    }
                    v.setBackgroundResource(R.color.gray_61);
                }
                selectedView = v;
            }
        }
    };
}
