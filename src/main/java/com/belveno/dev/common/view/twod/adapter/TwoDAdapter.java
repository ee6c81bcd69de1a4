/*
 * Adds one cell width and one cell height, shared by every cell.
 */
package com.belveno.dev.common.view.twod.adapter;

public interface TwoDAdapter extends TwoDAdapterBase {

    int getCellWidth();

    int getCellHeight();



}
