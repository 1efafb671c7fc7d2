package com.htc.home;

/**
 * Stand-in for the home-screen host's extra entry properties; the plug-in sets none.
 */
public class WidgetItemProperties {
}
