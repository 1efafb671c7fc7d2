package com.htc.widget;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Stand-in for the list library's adapter view, which can't be had here: the type of the list
 * that its item listeners are told about. Each listener is also the platform's, so a list that is
 * built on android.widget.ListView feeds it its real events.
 */
public interface HtcAdapterView<T extends Adapter> {

    interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);

        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }

    interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);

        default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onItemLongClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }
}
