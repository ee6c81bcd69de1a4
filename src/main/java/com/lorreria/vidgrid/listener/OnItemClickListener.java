/*
 * Callback for a click on a list or grid entry, passing the clicked view and its position.
 */
package com.lorreria.vidgrid.listener;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
