/*
 * In this stub each added widget gets a frame of 80 pixels per cell of its span, stacked in one
 * vertical list, and widget ids count up from 1.
 */
package com.htc.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the home screen, the host program that loads the plug-in and can't be had here. It
 * adds widgets through a group entry, shows each in a frame of its cells, and drives them: message
 * 1 to each widget's mHandler on resume, onNotifyWidgetPause and message 2 on pause, results,
 * rotation and removal.
 */
public class HostActivity extends Activity implements View.OnLongClickListener {
    /** The host's "updating" string, which the widgets name by number. */
    public static final int UPDATING_STRING = 34078884;
    private static final int REQUEST_ADD = 1099;
    private static final int CELL = 80;

    private final List<AbstractWidgetView> mWidgets = new ArrayList<AbstractWidgetView>();
    private LinearLayout mScreen;
    private ContextThemeWrapper mWidgetContext;
    private WidgetGroupItemInterface mGroup;
    private int mIndex;
    private int mNextWidgetId = 1;
    private int mLongClicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreen = new LinearLayout(this);
        mScreen.setOrientation(LinearLayout.VERTICAL);
        setContentView(mScreen);
        final Resources base = getResources();
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public CharSequence getText(int id) {
                // Only this one host string is answered, with fixed English text; every other id
                // is looked up in the activity's own resources.
                return id == UPDATING_STRING ? "Updating" : super.getText(id);
            }
        };
        mWidgetContext = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /** Offers the group's entry at index the way the user picks it in the add-widget list. */
    public boolean addWidget(WidgetGroupItemInterface group, int index) {
        mGroup = group;
        mIndex = index;
        return group.onSelectedAt(index, this);
    }

    public List<AbstractWidgetView> getWidgets() {
        return mWidgets;
    }

    public void removeWidget(AbstractWidgetView widget) {
        widget.onLayoutRemoved();
        widget.mHostView.clearFocus();
        mScreen.removeView(widget.mHostView);
        mWidgets.remove(widget);
    }

    /** How many long presses the widgets handed to the host. */
    public int getLongClicks() {
        return mLongClicks;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1099 builds the entry that addWidget offered last, so a second addWidget before
        // the result changes which entry is built.
        if (requestCode == REQUEST_ADD) {
            if (resultCode == RESULT_OK && mGroup != null) {
                addWidgetView((AbstractWidgetView) mGroup.listSubItems()[mIndex].createWidgetView(), data);
            }
            return;
        }
        for (AbstractWidgetView widget : mWidgets) {
            if (widget.mWidgetId == requestCode) {
                widget.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void addWidgetView(AbstractWidgetView widget, Intent data) {
        FrameLayout frame = new FrameLayout(this);
        mScreen.addView(frame, new LinearLayout.LayoutParams(widget.getSpanX() * CELL, widget.getSpanY() * CELL));
        widget.attach(this, frame, mWidgetContext, new AbstractWidgetView.Store());
        View view = LayoutInflater.from(mWidgetContext).inflate(widget.getLayoutResource(), frame, false);
        frame.addView(view);
        mWidgets.add(widget);
        widget.onLayoutInflated(view, mNextWidgetId++, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AbstractWidgetView widget : mWidgets) {
            widget.mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onPause() {
        for (AbstractWidgetView widget : mWidgets) {
            widget.onNotifyWidgetPause(widget.getNotifyType());
            widget.mHandler.sendEmptyMessage(2);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (AbstractWidgetView widget : mWidgets) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                widget.onLandscape();
            } else {
                widget.onPortrait();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mLongClicks++;
        return true;
    }
}
