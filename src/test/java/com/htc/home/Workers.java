/*
 * Drains every message queued on the looper behind each widget's mHandler, for all widgets the
 * host lists, so tests can assert afterwards.
 */
package com.htc.home;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: waits until each widget's worker thread has run the messages that it holds. */
public class Workers {
	public static void idle(HostActivity host) {
		for (AbstractWidgetView widget : host.getWidgets()) {
			shadowOf(widget.mHandler.getLooper()).idle();
		}
	}
}
