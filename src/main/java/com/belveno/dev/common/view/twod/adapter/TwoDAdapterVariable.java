package com.belveno.dev.common.view.twod.adapter;

/**
 * Cell sizes can vary: width is looked up by column, height by row.
 */
public interface TwoDAdapterVariable extends TwoDAdapterBase {

    int getCellWidth(int column);

    int getCellHeight(int row);
}
