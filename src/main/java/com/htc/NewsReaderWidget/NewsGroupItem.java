/*
 * Presents the news widget as a group in the home screen's widget picker, listing a full-size and
 * a small widget as its sub-items. The group has no view of its own. Selecting index 0 or 1 opens
 * the subscription screen and index 2 opens search, each through an intent resolved by action and
 * MIME type with request code 1099.
 */
package com.htc.NewsReaderWidget;

import android.app.Activity;
import android.content.Intent;

import com.htc.home.WidgetGroupItemInterface;
import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class NewsGroupItem implements WidgetGroupItemInterface {

    private final static String LOG_TAG = "NewsWidgetGroupItem";

    public int getTextResource() {
        return R.string.ap_title;
    }
    
    public int getIconResource() {
        return R.drawable.icon;
    }

    public String getName() {
        return "NewsGroupItem";
    }
    
    public WidgetViewInterface createWidgetView() {
        return null;
    }	

    /**
     * Created once per group item, and the same array is returned on every listSubItems call.
     */
    private WidgetItemInterface[] items = {new NewsWidgetItem(), new NewsWidgetItem_small()};

    public WidgetItemInterface[] listSubItems() {
        return items;
    }
    
    private String userName = null;
    
    public boolean onSelectedAt(int idx, Activity activity) {
        
        if (idx == 0) {
            Intent intent = new Intent("Subscribe");
            intent.setType("com.htc.NewsReaderWidget/subscribe_act");
            intent.putExtra("WIDGET_TOP", "WIDGET_SUBSCRIPTION");
            activity.startActivityForResult(intent, 1099);
            return true;
        } else if (idx == 1) {
            Intent intent = new Intent("Subscribe");
            intent.setType("com.htc.NewsReaderWidget/subscribe_act");
            intent.putExtra("WIDGET_TOP", "WIDGET_SUBSCRIPTION");
            activity.startActivityForResult(intent, 1099);
            return true;
        }else if (idx == 2) {
            Intent intent = new Intent("Invoke");
            intent.setType("com.htc.NewsReaderWidget/invoke_search");
            activity.startActivityForResult(intent, 1099);
            return true;
        }
        // Any other index is reported as not handled.
        return false;
    }

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }
}
