/*
 * Checks that the subscription screen lists the header and then the two channels, and that each
 * row returns the matching SHOW_ALL flag and URL. Every choice builds a fresh activity, because
 * choose finishes the screen.
 */
package com.htc.NewsReaderWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.newsservice.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** W2: the subscription screen lists "show all" and the channels and returns the choice. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsShowAllAndEveryChannelAndReturnsTheChoice() throws Exception {
		StandIns.install();
		String a = Widgets.feed(folder.getRoot(), "a.xml");
		String b = Widgets.feed(folder.getRoot(), "b.xml");
		Widgets.subscribe(a, b);
		Intent intent = new Intent("Subscribe").setType("com.htc.NewsReaderWidget/subscribe_act");
		// Indexed by row: row 0 expects no URL, and rows 1 and 2 expect the URLs of a and b in
		// subscription order.
		String[] urls = {null, a, b};
		for (int choice = 0; choice < 3; choice++) {
			SubscribeAct screen = Robolectric.buildActivity(SubscribeAct.class, intent).setup().get();
			// Idling runs the posted showChannels, so the adapter exists before the rows are
			// counted.
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = screen.findViewById(R.id.sub_htclist);
			// Three rows: the header plus the two channels.
			assertEquals(3, list.getCount());
			assertEquals("Show all", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
			assertEquals("a", list.getItemAtPosition(1));
			assertEquals("b", list.getItemAtPosition(2));
			list.performItemClick(null, choice, 0);
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals(choice == 0, result.getBooleanExtra("SHOW_ALL", false));
			assertEquals(urls[choice], result.getStringExtra("URL"));
		}
	}
}
