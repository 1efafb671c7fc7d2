/*
 * Describes the full-size news widget entry for the home screen picker, giving its label, preview
 * icon and name, and creates a new NewsWidgetView each time one is requested.
 */
package com.htc.NewsReaderWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class NewsWidgetItem implements WidgetItemInterface {

    public int getTextResource() {
        return R.string.news_item;
    }
    
    public int getIconResource() {
        return R.drawable.preview_all;
    }

    public String getName() {
        return "NewsWidgetItem";
    }

    public WidgetViewInterface createWidgetView() {
        return new NewsWidgetView();
    }

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }
}
