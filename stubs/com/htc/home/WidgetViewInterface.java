package com.htc.home;

import android.content.Intent;
import android.view.View;

/**
 * Stand-in for the home-screen host's widget view interface: what the host calls on a widget that
 * it shows.
 */
public interface WidgetViewInterface {
    int getLayoutResource();

    int getNotifyType();

    void onNotifyWidgetPause(int notifyType);

    int getSpanX();

    int getSpanY();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onLayoutInflated(View view, int widgetId, Intent backIntent);

    void onLayoutRemoved();
}
