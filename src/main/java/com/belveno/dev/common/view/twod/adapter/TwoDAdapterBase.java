/*
 * Gives the grid's cell counts, creates cell views and fills a view for a given x,y cell.
 */
package com.belveno.dev.common.view.twod.adapter;

import android.view.View;

public interface TwoDAdapterBase {

    int getCellsHorizontal();

    int getCellsVertical();

    View createView();

    void setViewData(View view, int x, int y);



}
