package com.belveno.dev.common.view.twod.adapter;

/**
 * Cell sizes can vary: width is looked up by y, height by x.
 */
public interface TwoDAdapterVariable extends TwoDAdapterBase {

    int getCellWidth(int y);

    int getCellHeight(int x);
}
