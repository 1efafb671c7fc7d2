package com.htc.home;

/**
 * Stand-in for the home-screen host's widget entry interface, which can't be had here: what the
 * host asks of an entry that it offers in its add-widget list.
 */
public interface WidgetItemInterface {
    int getTextResource();

    int getIconResource();

    String getName();

    WidgetViewInterface createWidgetView();

    WidgetItemProperties getExtraProperties();
}
