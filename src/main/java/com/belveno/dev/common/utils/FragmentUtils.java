/*
 * Swaps the fragment in a container with slide-up and slide-down animations, and can add the
 * change to the back stack.
 */
package com.belveno.dev.common.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.belveno.dev.common.R;

public class FragmentUtils {
	public static void replaceFragment(FragmentActivity activity, int containerId, Fragment newFragment) {
		replaceFragment(activity, containerId, newFragment, false);
	}
	
	public static void replaceFragment(FragmentActivity activity, int containerId, Fragment newFragment, boolean newActivity) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Must be set before replace so that the animations apply to this change.
		ft.setCustomAnimations(R.anim.fragment_slide_up, R.anim.fragment_slide_down);
        ft.replace(containerId, newFragment);
        // Only when newActivity is true can Back undo the swap; without it the old fragment is
        // dropped.
        if(newActivity) {
        	ft.addToBackStack(newFragment.getTag());
        }
        // commit schedules the transaction on the main thread rather than applying it at once.
        ft.commit();
	}
}
