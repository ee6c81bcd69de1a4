package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.lorreria.vidgrid.model.Collage;
import com.lorreria.vidgrid.model.CollageItem;
import com.lorreria.vidgrid.utils.FilterUtils;

/**
 * This is a class for all common adjusting fragments
 */
public class AdjustFragment extends Fragment {
    /**
     * work area
     */
    protected Collage collage;
    /**
     * Callback for notifying fragment is fully loaded
     */
    private OnFragmentLoaded loadCallback;

    /**
     * Pass a collage instance to the fragment
     *
     * @return this fragment
     */
    public AdjustFragment withCollage(Collage collage) {
        // Subclasses read collage when their views are set up and return early when it is null, so
        // pass it before the fragment's views are created.
        this.collage = collage;
        return this;
    }

    /**
     * called when {@link CollageItem} object is changed, do nothing by default
     *
     * @param item new selected item
     */
    public void changeSelectedItem(CollageItem item) {
    }


    /**
     * callback to notify that fragment is fully switched and loaded
     */
    public interface OnFragmentLoaded {
        void onFragmentLoaded();
    }

    /**
     * callback for notify that some filter is reset
     */
    public interface OnFilterResetListener {
        void onFilterReset(FilterUtils.FilterType type);
    }

    /**
     * when fragment is attached, notify it
     *
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The load callback fires only from onAttach, so it has to be set before the fragment is
        // attached.
        if (loadCallback != null) {
            loadCallback.onFragmentLoaded();
        }
    }

    public void setLoadCallback(OnFragmentLoaded loadCallback) {
        this.loadCallback = loadCallback;
    }
}
