package com.htc.widget;

import android.widget.ListAdapter;

/**
 * Stand-in for the list library's scrolling list type, which can't be had here, and its scroll
 * listener.
 */
public interface HtcAbsListView extends HtcAdapterView<ListAdapter> {

    interface OnScrollListener {
        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onScrollStateChanged(HtcAbsListView view, int scrollState);
    }
}
