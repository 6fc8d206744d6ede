/*
 * Tells a GridLayoutManager how many columns each position spans. The adapter's footer position
 * takes all columns so it sits alone on a full row, and the width of every data row is left to the
 * subclass.
 */
package com.mibetro.midrive.base.ui.fragment;

import android.support.v7.widget.GridLayoutManager;

import com.mibetro.midrive.base.ui.adapter.BaseRecyclerAdapter;

/**
 * Gives the load-more footer the full row and asks getItemSpanSize for every data row.
 */
public abstract class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    private final GridLayoutManager layoutManager;
    private final BaseRecyclerAdapter adapter;

    public GridSpanSizeLookup(GridLayoutManager layoutManager, BaseRecyclerAdapter adapter) {
        this.layoutManager = layoutManager;
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // With 3 columns and 10 data rows shown with the footer, position 10 spans 3, while
        // positions 0 to 9 get whatever getItemSpanSize returns.
        return adapter.isFooter(position) ? layoutManager.getSpanCount() : getItemSpanSize(position);
    }

    public abstract int getItemSpanSize(int position);
}
