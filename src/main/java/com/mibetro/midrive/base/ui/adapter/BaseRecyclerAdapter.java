/*
 * Places a subclass's data rows at positions 0 to getDataCount()-1 and, while the footer is shown,
 * one extra text row at position getDataCount(). Item count, view type, holder creation and
 * binding each check for that footer position first and pass every other position to the matching
 * Data method. setFooter stores the footer's text and tap listener, and they are applied each time
 * the footer row is bound.
 */
package com.mibetro.midrive.base.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter for the data rows of a BaseRecyclerFragment, followed by one load-more footer row while
 * load-more is enabled. Subclasses supply the data rows through the "Data" methods.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Integer.MIN_VALUE keeps the footer type apart from the types returned by getDataViewType, as
     * long as subclasses do not return that value themselves.
     */
    public static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private boolean footerShown;
    private String footerText;
    private View.OnClickListener footerListener;

    public abstract int getDataCount();

    public abstract int getDataViewType(int position);

    public abstract RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * With 5 data rows and the footer shown, only position 5 is the footer; with the footer
     * hidden, no position is.
     */
    public boolean isFooter(int position) {
        return footerShown && position == getDataCount();
    }

    /**
     * Shows or hides the footer row; text and listener are what it shows and does on a tap.
     */
    public void setFooter(boolean shown, String text, View.OnClickListener listener) {
        footerShown = shown;
        footerText = text;
        footerListener = listener;
        // A full refresh is needed because showing or hiding the footer changes the item count,
        // and a new text changes the last row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getDataCount() + (footerShown ? 1 : 0);
    }

    /**
     * A view on its way out of the list (NO_POSITION) has no data row; it is typed as the footer.
     */
    @Override
    public int getItemViewType(int position) {
        return isFooter(position) || position == RecyclerView.NO_POSITION ? TYPE_FOOTER : getDataViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            // 16dp of padding is converted to pixels with the screen density, for example 32 px at
            // density 2.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(padding, padding, padding, padding);
            footer.setGravity(Gravity.CENTER);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            ((TextView) holder.itemView).setText(footerText);
            // The listener is set on every bind, so a null listener passed to setFooter clears the
            // one from an earlier bind.
            holder.itemView.setOnClickListener(footerListener);
        } else {
            onBindDataViewHolder(holder, position);
        }
    }
}
