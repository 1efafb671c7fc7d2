/*
 * Runs both widgets end to end on the sample feeds and prints the host's entry labels and what
 * each widget shows; it demonstrates and asserts nothing. It subscribes the channels first, then
 * adds the all-channels widget and waits until that widget's update-time text contains a colon. It
 * then adds the one-channel widget and waits until no channel refresh is pending and the small
 * title has text, so the printed rows reflect completed fetches.
 */
package com.htc.NewsReaderWidget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.home.WidgetItemInterface;
import com.htc.roseclient.RSSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start-up example (the README's start command, not part of the test run): the host adds the
 * 4x4 widget showing all channels and the 4x1 widget showing one, on channels made from the sample
 * feeds under stubs/feeds, and prints what each shows once the refresh is done.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		Widgets widgets = new Widgets();
		for (WidgetItemInterface item : widgets.group.listSubItems()) {
			System.out.println("Entry " + item.getName() + ": " + widgets.host.getString(item.getTextResource())
					+ ", icon " + widgets.host.getResources().getResourceEntryName(item.getIconResource()));
		}
		// File URIs let the library read the feeds without a server; Widgets.subscribe names the
		// channels after the files, here world and tech.
		Widgets.subscribe(new File("stubs/feeds/world.xml").toURI().toString(),
				new File("stubs/feeds/tech.xml").toURI().toString());
		widgets.add(0, 0);
		View all = widgets.view(0);
		Widgets.waitUntil(() -> text(all, R.id.updTime).getText().toString().contains(":"));
		// Entry 1 is the one-row widget; choice 2 picks the second channel row on the subscription
		// screen, tech.
		widgets.add(1, 2);
		View small = widgets.view(1);
		Widgets.waitUntil(() -> RSSUtil.getRefreshChannelIdList().length == 0
				&& text(small, R.id.title_small).length() > 0);

		System.out.println("4x4 widget: " + text(all, R.id.news_name).getText());
		// The list panel holds the headline list as its first child.
		ViewGroup list = (ViewGroup) ((ViewGroup) all.findViewById(R.id.list_panel)).getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.title).getText() + " | " + text(row, R.id.text1).getText()
					+ " | " + text(row, R.id.time).getText());
		}
		System.out.println("  updated:" + text(all, R.id.updTime).getText());
		System.out.println("4x1 widget: " + text(small, R.id.title_small).getText() + " | "
				+ text(small, R.id.content_small).getText());
	}

	private static TextView text(View view, int id) {
		return (TextView) view.findViewById(id);
	}
}
