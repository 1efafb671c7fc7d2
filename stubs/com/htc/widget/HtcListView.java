package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Stand-in for the list library's list view, which can't be had here: a plain ListView whose
 * scroll events go to an HtcAbsListView.OnScrollListener. The border and fill settings only style
 * the real list and do nothing here.
 */
public class HtcListView extends ListView implements HtcAbsListView {
    private HtcAbsListView.OnScrollListener mScrollListener;

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (mScrollListener != null) {
                    mScrollListener.onScroll(HtcListView.this, first, visible, total);
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                HtcListView.this.onScrollStateChanged(HtcListView.this, scrollState);
            }
        });
    }

    public void setOnScrollListener(HtcAbsListView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setTopBorderHeight(int height) {
    }

    public void setBottomBorderHeight(int height) {
    }

    public void setTopRound(Drawable drawable) {
    }

    public void setFillEmpty(boolean fill) {
    }
}
