/*
 * Describes the small news widget entry, which shares the full widget's label but has its own
 * preview icon, and creates a new NewsWidgetView_small on each request.
 */
package com.htc.NewsReaderWidget;

import com.htc.home.WidgetItemInterface;
import com.htc.home.WidgetItemProperties;
import com.htc.home.WidgetViewInterface;

public class NewsWidgetItem_small implements WidgetItemInterface {

    public int getTextResource() {
        return R.string.news_item;
    }

    public int getIconResource() {
    	return R.drawable.preview_small;
    }

    public String getName() {
        return "NewsWidgetItem_small";
    }

    public WidgetViewInterface createWidgetView() {
        return new NewsWidgetView_small();
    }

    public WidgetItemProperties getExtraProperties() {
        return new WidgetItemProperties();
    }
}
