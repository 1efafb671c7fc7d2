package com.htc.home;

import android.app.Activity;

/**
 * Stand-in for the home-screen host's group entry interface: an entry that offers sub-entries and
 * is told which of them the user chose.
 */
public interface WidgetGroupItemInterface extends WidgetItemInterface {
    WidgetItemInterface[] listSubItems();

    boolean onSelectedAt(int index, Activity activity);
}
