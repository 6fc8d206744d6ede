/*
 * Inflates a layout that holds a SwipeRefreshLayout around a RecyclerView and an error view, then
 * wires them to the subclass through onRefresh and onLoadMore. Three flags drive load-more:
 * loadMoreEnabled turns the footer on, loadingMore blocks a second request while one is running,
 * and loadMoreFailed stops scroll-triggered loads after an error until the footer is tapped or
 * load-more is set again. The subclass must call setLayoutManager and setAdapter after createView.
 * Until both are set the scroll check does nothing, and the setters that touch views need
 * createView to have run.
 */
package com.mibetro.midrive.base.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.R;
import com.mibetro.midrive.base.ui.BaseFragment;
import com.mibetro.midrive.base.ui.adapter.BaseRecyclerAdapter;

/**
 * A pull-to-refresh list with load-more and a full-screen error view. Pulling calls onRefresh;
 * scrolling to the footer calls onLoadMore, which the subclass ends with onLoadMoreComplete or
 * onLoadMoreError.
 */
public abstract class BaseRecyclerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View errorView;
    /**
     * Always a grid manager in practice, since setLayoutManager only accepts GridLayoutManager; it
     * is kept so the scroll listener can ask for the last visible position.
     */
    private LinearLayoutManager layoutManager;
    private BaseRecyclerAdapter adapter;
    private boolean loadMoreEnabled;
    private boolean loadingMore;
    private boolean loadMoreFailed;

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.midrive_fragment_recycler, container);
        // The three views are looked up once and kept, and every setter below works on these
        // fields.
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.midrive_refresh_layout);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.midrive_recycler_view);
        errorView = contentView.findViewById(R.id.midrive_error_view);
        // Pulling the list down calls this fragment's onRefresh, which the subclass implements.
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // The footer is the last row, so seeing it starts the next page. onLoadMore is
                // posted because this can run while the list is laying out.
                if (loadMoreEnabled && !loadingMore && !loadMoreFailed && adapter != null && layoutManager != null
                        && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    // The flag is set before posting so that more scroll events arriving before
                    // the posted run cannot start a second load. For example, 20 data rows plus
                    // the footer give 21 items, so a last visible position of 20 starts the load.
                    loadingMore = true;
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadMore();
                        }
                    });
                }
            }
        });
    }

    public abstract void onRefresh();

    public abstract void onLoadMore();

    /**
     * Clears the in-flight flag so the next scroll to the footer can load again, and refreshes the
     * list so it shows whatever rows the adapter now reports.
     */
    public void onLoadMoreComplete() {
        loadingMore = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The footer shows the error until it is tapped, which asks for the page again.
     */
    public void onLoadMoreError(String errorDesc) {
        // While loadMoreFailed is set the scroll listener starts no loads, so the error text stays
        // in the footer until the user taps it.
        loadingMore = false;
        loadMoreFailed = true;
        if (adapter != null) {
            // A null or empty description falls back to the midrive_load_more_failed string.
            adapter.setFooter(true, TextUtils.isEmpty(errorDesc) ? getString(R.string.midrive_load_more_failed) : errorDesc,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tap clears the failure, marks a load as running, and switches
                            // the footer back to the loading text with a null listener before
                            // asking for the page, so the rebound footer no longer reacts to taps.
                            loadMoreFailed = false;
                            loadingMore = true;
                            adapter.setFooter(true, getString(R.string.midrive_loading_more), null);
                            onLoadMore();
                        }
                    });
        }
    }

    /**
     * Clearing loadMoreFailed re-arms the scroll trigger. Disabling hides the footer; enabling
     * shows it with the loading text. Before an adapter is set only the flag changes, and
     * setAdapter applies it later.
     */
    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        loadMoreFailed = false;
        if (adapter != null) {
            adapter.setFooter(enabled, getString(R.string.midrive_loading_more), null);
        }
    }

    /**
     * This setter and the ones below it use views found in createView, so they need that method to
     * have run first.
     */
    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    public void setRefreshColor(int color) {
        refreshLayout.setColorSchemeColors(color);
    }

    public void setContentBackgroundColor(int color) {
        contentView.setBackgroundColor(color);
    }

    /**
     * The lookup is attached before the manager goes to the list, and the manager is kept for the
     * scroll check; until this is called, scrolling triggers no load-more.
     */
    public void setLayoutManager(GridLayoutManager layoutManager, GridSpanSizeLookup lookup) {
        layoutManager.setSpanSizeLookup(lookup);
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decoration) {
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * The new adapter gets the current footer state right away, so a setLoadMoreEnabled call made
     * before setAdapter still shows the footer.
     */
    public void setAdapter(BaseRecyclerAdapter adapter) {
        this.adapter = adapter;
        adapter.setFooter(loadMoreEnabled, getString(R.string.midrive_loading_more), null);
        recyclerView.setAdapter(adapter);
    }

    public void setListVisibility(int visibility) {
        recyclerView.setVisibility(visibility);
    }

    /**
     * The listener goes on the whole error view, so a tap anywhere on it reaches the caller. The
     * list itself is left as it is; setListVisibility controls it.
     */
    public void showFullScreenNetError(Drawable icon, String text, View.OnClickListener listener) {
        ((ImageView) errorView.findViewById(R.id.midrive_error_icon)).setImageDrawable(icon);
        ((TextView) errorView.findViewById(R.id.midrive_error_text)).setText(text);
        errorView.setOnClickListener(listener);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideFullScreenError() {
        // Only the error view is hidden; the list's visibility is unchanged.
        errorView.setVisibility(View.GONE);
    }
}
