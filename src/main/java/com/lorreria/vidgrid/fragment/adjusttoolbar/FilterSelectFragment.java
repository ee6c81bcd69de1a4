/*
 * Shows one thumbnail per blend filter type in a row and reports the tapped type to a
 * FilterSelectCallback. initView builds the row once the views exist, and each thumbnail carries
 * its FilterType as its tag, which the shared click listener reads back. Thumbnails for filters
 * the selected CollageItem already has are disabled. The first thumbnail is enabled or disabled by
 * whether any filter is applied. changeSelectedItem reruns that enable pass for a new item without
 * notifying the callback.
 */
package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.utils.FilterUtils;
import com.lorreria.vidgridfree.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.adjust_frame_select)
public class FilterSelectFragment extends AdjustFragment {
    /**
     * Callback for Select a Video Filter.
     */
    public interface FilterSelectCallback {
        void onFilterSelect(FilterUtils.FilterType type);
    }

    protected FilterSelectCallback callback;

    @ViewById(R.id.framesLayout)
    protected LinearLayout framesLayout;

    /**
     * Item whose applied filters decide which thumbnails are enabled; when it is null, a click
     * pass enables every thumbnail.
     */
    private CollageItem collageItem;

    /**
     * Set callback for {@link FilterSelectFragment}.
     */
    public FilterSelectFragment withCallback(FilterSelectCallback selectCallback) {
        callback = selectCallback;
        return this;
    }

    /**
     * Current selected {@link CollageItem}
     *
     * @param item Selected {@link CollageItem}.
     */
    public FilterSelectFragment withCollageItem(CollageItem item) {
        collageItem = item;
        return this;
    }


    @Override
    public void changeSelectedItem(CollageItem item) {
        super.changeSelectedItem(item);
        collageItem = item;
        // A null view skips the callback, so this only refreshes the enabled states for the new
        // item; framesLayout must already be built.
        itemClick.onClick(null);
    }

    /**
     * Initialize frame view.
     */
    @AfterViews
    protected void initView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Stays true only while no applied filter has been found; it then disables the first
        // thumbnail, so with nothing applied the first entry cannot be picked.
        boolean allSelected = true;
        for (FilterUtils.FilterType type: FilterUtils.getBlendFilters()) {
            View iconView = inflater.inflate(R.layout.item_effects_thumbnail, null);
            iconView.setTag(type);
            iconView.setOnClickListener(itemClick);
            TextView textView = ButterKnife.findById(iconView, R.id.textName);
            if (type == FilterUtils.FilterType.NOFILTER) {
                textView.setText(getString(R.string.no_filter));
            } else {
                textView.setText(type.toString());
            }
            framesLayout.addView(iconView);
            ImageView frameIcon = ButterKnife.findById(iconView, R.id.image);
            frameIcon.setImageResource(FilterUtils.getThumbResId(type));
            if (collageItem != null && collageItem.findFilterByType(type) != null) {
                allSelected = false;
                iconView.setEnabled(false);
            } else {
                iconView.setEnabled(true);
            }
        }
        if (allSelected && collageItem != null) {
            framesLayout.getChildAt(0).setEnabled(false);
        }
    }

    /**
     * Click handler when selected a frame.
     */
    private View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callback != null && view != null) {
                // The callback runs before the refresh below, so the enabled states reflect the
                // item after the callback has acted.
                callback.onFilterSelect((FilterUtils.FilterType) view.getTag());
            }
            boolean allSelected = true;
            if (collageItem != null) {
                // Counts down to index 1 only, because the first child is handled after the loop.
                // Example: if only the filter at child 2 is applied, child 2 is disabled and child
                // 0 is enabled.
                for (int i = framesLayout.getChildCount() - 1; i > 0; --i) {
                    View frameView = framesLayout.getChildAt(i);
                    frameView.setEnabled(collageItem.findFilterByType((FilterUtils.FilterType) frameView.getTag()) == null);
                    if (!frameView.isEnabled()) allSelected = false;
                }
                framesLayout.getChildAt(0).setEnabled(!allSelected);
            } else {
                for (int i = framesLayout.getChildCount() - 1; i >= 0; --i) {
                    framesLayout.getChildAt(i).setEnabled(true);
                }
            }
        }
    };

}
