/*
 * Drives the widgets through a host activity as a home screen would: it adds them through the
 * group item and the subscription screen, then checks what they display and what they start. Feeds
 * are written into a temporary folder and served either as file URIs or through
 * Widgets.FeedServer, whose hold and release let a test see the loading state while a fetch is in
 * progress. Fetching and loading run on worker threads, so view assertions follow waitUntil, which
 * advances the main looper until the expected state appears. A fresh Widgets for every test resets
 * Utilities' static counters.
 */
package com.htc.NewsReaderWidget;

import static com.htc.NewsReaderWidget.Widgets.feed;
import static com.htc.NewsReaderWidget.Widgets.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.home.AbstractWidgetView;
import com.htc.home.WidgetItemInterface;
import com.htc.home.Workers;
import com.htc.roseclient.Headline;
import com.htc.roseclient.RSSUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The widget jobs W1 and W3 to W11, run from the host stand-in as the home screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Widgets widgets;
	private File dir;

	@Before
	public void setUp() {
		widgets = new Widgets();
		dir = folder.getRoot();
	}

	private static TextView text(View view, int id) {
		return (TextView) view.findViewById(id);
	}

	private static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static ListView list(View widget) {
		return (ListView) ((ViewGroup) widget.findViewById(R.id.list_panel)).getChildAt(0);
	}

	/**
	 * Reads titles from the adapter, not from child views, and returns an empty list while the
	 * list is hidden, so empty also covers the no-subscription and no-headline messages.
	 */
	private static List<String> titles(View widget) {
		List<String> titles = new ArrayList<String>();
		ListView list = list(widget);
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getCount(); i++) {
			titles.add(((Headline) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	/**
	 * Counts application receivers registered for the action, to see whether a widget is listening
	 * for task results.
	 */
	private static int receivers(String action) {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			count += wrapper.intentFilter.hasAction(action) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Pausing and then resuming the host is how these tests make widgets reload settings and
	 * headlines after changing them.
	 */
	private void resumeAgain() {
		widgets.controller.pause();
		widgets.controller.resume();
	}

	/**
	 * Takes the next plain activity start and checks that it targets the named class in the reader
	 * package.
	 */
	private Intent started(String className) {
		Intent intent = shadowOf(widgets.host).getNextStartedActivity();
		assertEquals("com.htc.newsreader/" + className, intent.getComponent().flattenToString());
		return intent;
	}

	@Test
	public void groupOffersBothSizesAndOpensTheSubscriptionScreen() {
		// Entry 0 is the four-row widget and entry 1 the one-row widget; both are labelled News.
		WidgetItemInterface[] items = widgets.group.listSubItems();
		assertEquals("News", widgets.host.getString(items[0].getTextResource()));
		assertEquals("News", widgets.host.getString(items[1].getTextResource()));
		assertEquals(R.drawable.preview_all, items[0].getIconResource());
		assertEquals(R.drawable.preview_small, items[1].getIconResource());
		assertEquals(4, items[0].createWidgetView().getSpanY());
		assertEquals(1, items[1].createWidgetView().getSpanY());
		for (int index = 0; index < 2; index++) {
			// Selecting either widget entry starts the subscription screen for a result with
			// request code 1099, which resolves through the manifest to SubscribeAct.
			assertTrue(widgets.group.onSelectedAt(index, widgets.host));
			IntentForResult request = shadowOf(widgets.host).getNextStartedActivityForResult();
			assertEquals(1099, request.requestCode);
			assertEquals(SubscribeAct.class.getName(),
					widgets.host.getPackageManager().resolveActivity(request.intent, 0).activityInfo.name);
		}
		// Index 2 starts an Invoke action instead; index 3 is out of range, so onSelectedAt
		// returns false and starts nothing.
		assertTrue(widgets.group.onSelectedAt(2, widgets.host));
		assertEquals("Invoke", shadowOf(widgets.host).getNextStartedActivityForResult().intent.getAction());
		assertFalse(widgets.group.onSelectedAt(3, widgets.host));
		assertNull(shadowOf(widgets.host).getNextStartedActivityForResult());
	}

	@Test
	public void fullWidgetLoadsRefreshesAndListsAllChannels() throws Exception {
		try (Widgets.FeedServer server = new Widgets.FeedServer(dir)) {
			feed(dir, "a.xml", "A0", "+A1");
			feed(dir, "b.xml", "B0");
			Widgets.subscribe(server.url("a.xml"), server.url("b.xml"));
			// Holding the server before adding the widget keeps the first fetch pending, so the
			// loading view and the Updating text can be observed.
			server.hold();
			widgets.add(0, 0);
			View widget = widgets.view(0);
			waitUntil(() -> shown(widget, R.id.updEffect));
			assertTrue(shown(widget, R.id.loadnews));
			assertEquals("Updating", text(widget, R.id.updTime).getText().toString());
			server.release();
			// Three titles means both feeds have been fetched and merged.
			waitUntil(() -> titles(widget).size() == 3);
		}
		View widget = widgets.view(0);
		assertEquals("All news", text(widget, R.id.news_name).getText().toString());
		// The default order is newest first: b's items are dated ten minutes after a's, so B0
		// leads, followed by A1 and A0.
		assertEquals(List.of("B0", "A1", "A0"), titles(widget));
		assertFalse(shown(widget, R.id.loadnews));
		View first = list(widget).getChildAt(0);
		View second = list(widget).getChildAt(1);
		// Only A1 was written with a plus sign, so only the second row shows an image; the first
		// row's time line ends with its channel and author.
		assertEquals(View.GONE, first.findViewById(R.id.image).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.image).getVisibility());
		assertTrue(text(first, R.id.time).getText().toString().endsWith(" from b by Ann"));

		// Marks row 1 (A1) read and switches to oldest first; after the resume the list reads A0,
		// A1, B0 and the row styles reflect read state.
		RSSUtil.setHeadlineRead(((Headline) list(widget).getItemAtPosition(1)).getId(), true);
		Utilities.updateSetting(widget.getContext(), "sort_order", "old");
		resumeAgain();
		waitUntil(() -> titles(widget).equals(List.of("A0", "A1", "B0")));
		// This second wait is for the child views, which are laid out after the adapter changes.
		waitUntil(() -> list(widget).getChildCount() > 1 && text(list(widget).getChildAt(1), R.id.title).getText().toString().equals("A1"));
		TextView unread = text(list(widget).getChildAt(0), R.id.title);
		TextView read = text(list(widget).getChildAt(1), R.id.title);
		// Unread titles are bold in the unread colour; read titles are normal weight in the read
		// colour.
		assertEquals(Typeface.BOLD, unread.getTypeface().getStyle());
		assertEquals(widget.getResources().getColor(R.color.widget_title_unread), unread.getCurrentTextColor());
		assertEquals(Typeface.NORMAL, read.getTypeface().getStyle());
		assertEquals(widget.getResources().getColor(R.color.widget_title_read), read.getCurrentTextColor());
	}

	@Test
	public void fullWidgetWithoutChannelsAsksForSubscriptions() throws Exception {
		// With no subscriptions, the full widget shows the no-subscription message, hides the
		// loading view and keeps the plain title.
		widgets.add(0, 0);
		View widget = widgets.view(0);
		waitUntil(() -> shown(widget, R.id.message_nosub));
		assertFalse(shown(widget, R.id.loadnews));
		assertEquals("News", text(widget, R.id.news_name).getText().toString());
	}

	@Test
	public void oneChannelWidgetShowsItsChannelOrNoHeadlines() throws Exception {
		// Ids follow subscription order, so ids[1] is channel b.
		int[] ids = Widgets.subscribe(feed(dir, "a.xml", "A0", "A1"), feed(dir, "b.xml", "B0"));
		// Choice 2 picks the second channel row, b.
		widgets.add(0, 2);
		View widget = widgets.view(0);
		waitUntil(() -> titles(widget).equals(List.of("B0")));
		assertEquals("b", text(widget, R.id.news_name).getText().toString());
		// Deleting the shown channel leaves a configured widget with nothing to show; it displays
		// the no-headline message, not the no-subscription one.
		RSSUtil.DeleteChannel(ids[1]);
		resumeAgain();
		waitUntil(() -> shown(widget, R.id.message_noheadline));
		assertFalse(shown(widget, R.id.message_nosub));
	}

	@Test
	public void refreshButtonShowsUpdatingThenReloadsAllOrOne() throws Exception {
		String a = feed(dir, "a.xml", "A0");
		Widgets.subscribe(a, feed(dir, "b.xml", "B0"));
		widgets.add(0, 0);
		View all = widgets.view(0);
		waitUntil(() -> titles(all).size() == 2);
		// Choice 1 binds the second widget to channel a.
		widgets.add(0, 1);
		View one = widgets.view(1);
		waitUntil(() -> titles(one).size() == 1);
		// Rewriting a.xml adds A1, which appears only after a refresh.
		feed(dir, "a.xml", "A0", "A1");
		for (View widget : new View[] {all, one}) {
			widget.findViewById(R.id.pressUpdate).performClick();
			// Running a single main-looper task captures the state just after the click.
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertEquals("Updating", text(widget, R.id.updTime).getText().toString());
			assertEquals(".", text(widget, R.id.updEffect).getText().toString());
			// The refresh is done when A1 arrives and the effect view is hidden; the time text
			// then holds a clock time, which contains a colon.
			waitUntil(() -> titles(widget).contains("A1") && !shown(widget, R.id.updEffect));
			assertTrue(text(widget, R.id.updTime).getText().toString().contains(":"));
		}
		assertEquals(List.of("B0", "A1", "A0"), titles(all));
		assertEquals(List.of("A1", "A0"), titles(one));
	}

	@Test
	public void tapsOpenSummaryReaderAndSubscriptionAndLongPressesGoToTheHost() throws Exception {
		widgets.add(0, 0);
		View widget = widgets.view(0);
		waitUntil(() -> shown(widget, R.id.message_nosub));
		// Tapping the no-subscription message starts the subscription screen with request code 1,
		// the widget's own request.
		widget.findViewById(R.id.message_nosub).performClick();
		IntentForResult request = shadowOf(widgets.host).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		// Subscribing before the result is handed back lets choice 1 on the screen find channel a.
		int[] ids = Widgets.subscribe(feed(dir, "a.xml", "A0", "A1"));
		widgets.choose(request, 1);
		resumeAgain();
		waitUntil(() -> titles(widget).size() == 2 && list(widget).getChildCount() == 2);
		assertEquals("a", text(widget, R.id.news_name).getText().toString());

		ListView list = list(widget);
		// Clicking row 1 opens the summary activity with that channel, SHOW_ALL false, mode 304
		// and the row's position.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent summary = started("com.htc.newsreader.FullSummaryAct");
		assertEquals(ids[0], summary.getIntExtra("CHANNEL_ID", 0));
		assertFalse(summary.getBooleanExtra("SHOW_ALL", true));
		assertEquals(304, summary.getIntExtra("mode", 0));
		assertEquals(1, summary.getIntExtra("position", 0));
		// The header and the open icon both start the reader's tab activity while its package is
		// installed; once the package is deleted, the header starts nothing.
		widget.findViewById(R.id.header).performClick();
		started("com.htc.newsreader.TabSwitchAct");
		widget.findViewById(R.id.open_icon).performClick();
		started("com.htc.newsreader.TabSwitchAct");
		shadowOf(widgets.host.getPackageManager()).deletePackage("com.htc.newsreader");
		widget.findViewById(R.id.header).performClick();
		assertNull(shadowOf(widgets.host).getNextStartedActivity());

		// Long presses on the header and on a row are both passed to the host, which counts two.
		widget.findViewById(R.id.header).performLongClick();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals(2, widgets.host.getLongClicks());
	}

	@Test
	public void scrollingMarksScrolledPastHeadlinesRead() throws Exception {
		// Eight headlines give the list room to scroll past some of them.
		Widgets.subscribe(feed(dir, "a.xml", "A0", "A1", "A2", "A3", "A4", "A5", "A6", "A7"));
		widgets.add(0, 0);
		View widget = widgets.view(0);
		waitUntil(() -> titles(widget).size() == 8 && list(widget).getChildCount() > 0);
		ListView list = list(widget);
		assertEquals(8, RSSUtil.getAllUnreadHeadlineCount());
		// Selecting row 3 scrolls the rows above it away; row 2 is then marked read both in the
		// library and on the headline object, while row 3 is not.
		list.setSelection(3);
		waitUntil(() -> readIds().contains(id(list, 2)));
		assertTrue(((Headline) list.getItemAtPosition(2)).isReadMark());
		assertFalse(readIds().contains(id(list, 3)));
		// Selecting row 7 marks row 7 read as well, yet row 3 stays unread.
		list.setSelection(7);
		waitUntil(() -> readIds().contains(id(list, 7)));
		assertFalse(readIds().contains(id(list, 3)));
	}

	private static int id(ListView list, int position) {
		return ((Headline) list.getItemAtPosition(position)).getId();
	}

	private static List<Integer> readIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Headline headline : RSSUtil.getAllHeadlinesRead()) {
			ids.add(headline.getId());
		}
		return ids;
	}

	@Test
	public void pauseUnregistersAndCancelsAndTheLastRemovalUnbinds() throws Exception {
		try (Widgets.FeedServer server = new Widgets.FeedServer(dir)) {
			feed(dir, "a.xml", "A0");
			feed(dir, "b.xml", "B0");
			int[] ids = Widgets.subscribe(server.url("a.xml"), server.url("b.xml"));
			widgets.add(0, 0);
			View all = widgets.view(0);
			waitUntil(() -> titles(all).size() == 2);
			widgets.add(0, 1);
			waitUntil(() -> titles(widgets.view(1)).size() == 1);
			// Holding the server keeps both channels in the refresh list after the update press.
			server.hold();
			all.findViewById(R.id.pressUpdate).performClick();
			waitUntil(() -> RSSUtil.getRefreshChannelIdList().length == 2);
			// Pausing must drop the task-result receiver and take channel b off the refresh list.
			widgets.controller.pause();
			waitUntil(() -> receivers("com.htc.news.INTENT_TASK_RESULT") == 0);
			waitUntil(() -> RSSUtil.getChannelRefreshing(ids[1]) == 0);
			for (int id : RSSUtil.getRefreshChannelIdList()) {
				assertTrue(id != ids[1]);
			}
		}
		// After the first of two widgets is removed, utilInit reads false; after the last removal
		// it reads true again, widgetCount is zero, and a service connection has been unbound.
		List<AbstractWidgetView> added = widgets.host.getWidgets();
		widgets.host.removeWidget(added.get(0));
		assertFalse(Utilities.utilInit);
		widgets.host.removeWidget(added.get(0));
		assertTrue(Utilities.utilInit);
		assertEquals(0, Utilities.widgetCount);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
	}

	/**
	 * Adds the entry with the server held, and waits until the widget's first fetch is held and
	 * its worker has run all that start-up gave it.
	 */
	private View addWhileHeld(Widgets.FeedServer server, int index, int choice) throws InterruptedException {
		server.hold();
		widgets.add(index, choice);
		// One request means the widget's first fetch has reached the server and is blocked on the
		// gate.
		waitUntil(() -> server.requests.get() == 1);
		Workers.idle(widgets.host);
		// The widget is read at index 0, so this helper expects to add the only widget.
		return widgets.view(0);
	}

	@Test
	public void smallWidgetShowsOneHeadlineAtATime() throws Exception {
		try (Widgets.FeedServer server = new Widgets.FeedServer(dir)) {
			feed(dir, "a.xml", "S0", "S1", "S2");
			int[] ids = Widgets.subscribe(server.url("a.xml"));
			// Entry 1 is the one-row widget; choice 0 is "show all".
			View widget = addWhileHeld(server, 1, 0);
			// While the fetch is held, the loading view is shown and the title is hidden, and
			// tapping the title starts nothing.
			assertTrue(shown(widget, R.id.load_small));
			assertFalse(shown(widget, R.id.title_small));
			widget.findViewById(R.id.title_small).performClick();
			assertNull(shadowOf(widgets.host).getNextStartedActivity());
			server.release();
			waitUntil(() -> text(widget, R.id.title_small).length() > 0);
			// Newest first is S2, S1, S0; the first title shown can be any of them, so the next
			// expected title is computed from it, wrapping after the last.
			List<String> order = List.of("S2", "S1", "S0");
			String first = text(widget, R.id.title_small).getText().toString();
			// The content line is the item description, which feed writes as "About" plus the
			// title.
			assertEquals("About " + first, text(widget, R.id.content_small).getText().toString());
			// The stripe and the bold face mark an unread headline.
			assertTrue(shown(widget, R.id.vertical_stripe));
			assertEquals(Typeface.BOLD, text(widget, R.id.title_small).getTypeface().getStyle());
			Workers.idle(widgets.host);
			// Once start-up has drained, the widget holds exactly one task-result receiver.
			assertEquals(1, receivers("com.htc.news.INTENT_TASK_RESULT"));
			// Three seconds of looper time advance the display to the next headline.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			assertEquals(order.get((order.indexOf(first) + 1) % 3), text(widget, R.id.title_small).getText().toString());

			// After one headline is marked read and the host resumes, the display reaches S1
			// without the stripe and in the read colour, then moves on to S0, which is unread.
			int s1 = RSSUtil.getHeadlineByChannelID(ids[0]).get(1).getId();
			RSSUtil.setHeadlineRead(s1, true);
			resumeAgain();
			waitUntil(() -> text(widget, R.id.title_small).getText().toString().equals("S1")
					&& !shown(widget, R.id.vertical_stripe));
			assertEquals(widget.getResources().getColor(R.color.widget_small_title_read),
					text(widget, R.id.title_small).getCurrentTextColor());
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			assertEquals("S0", text(widget, R.id.title_small).getText().toString());
			assertTrue(shown(widget, R.id.vertical_stripe));

			// A new item S3 that arrives through a refresh is picked up without a resume.
			feed(dir, "a.xml", "S0", "S1", "S2", "S3");
			RSSUtil.RefreshChannel(new Widgets.Callback(), ids[0]);
			waitUntil(() -> text(widget, R.id.title_small).getText().toString().equals("S3"));

			// After both the channel and its feed are emptied, the no-news view appears and stays
			// after the rotation interval passes.
			for (Headline headline : RSSUtil.getHeadlineByChannelID(ids[0])) {
				RSSUtil.DeleteHeadline(headline.getId());
			}
			feed(dir, "a.xml");
			RSSUtil.RefreshChannel(new Widgets.Callback(), ids[0]);
			waitUntil(() -> shown(widget, R.id.nonews_small));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			assertTrue(shown(widget, R.id.nonews_small));
		}
	}

	@Test
	public void smallWidgetTapsAndRotation() throws Exception {
		try (Widgets.FeedServer server = new Widgets.FeedServer(dir)) {
			feed(dir, "a.xml", "A0", "A1");
			int[] ids = Widgets.subscribe(server.url("a.xml"));
			// Choice 1 binds the one-row widget to channel a.
			View widget = addWhileHeld(server, 1, 1);
			server.release();
			waitUntil(() -> text(widget, R.id.title_small).length() > 0);
			widget.findViewById(R.id.title_small).performClick();
			Intent summary = started("com.htc.newsreader.FullSummaryAct");
			assertEquals(ids[0], summary.getIntExtra("CHANNEL_ID", 0));
			// The position is the index of the shown headline in newest-first order: A1 is 0 and
			// A0 is 1.
			int shown = text(widget, R.id.title_small).getText().toString().equals("A1") ? 0 : 1;
			assertEquals(shown, summary.getIntExtra("position", -1));
			assertEquals(304, summary.getIntExtra("mode", 0));
			widget.findViewById(R.id.button).performClick();
			started("com.htc.newsreader.TabSwitchAct");
			widget.findViewById(R.id.title_small).performLongClick();
			assertEquals(1, widgets.host.getLongClicks());

			Configuration landscape = new Configuration(widgets.host.getResources().getConfiguration());
			landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
			// A landscape configuration sets the small panel's height to 80.
			widgets.host.onConfigurationChanged(landscape);
			assertEquals(80, widget.findViewById(R.id.small_panel).getLayoutParams().height);

			waitUntil(() -> RSSUtil.getRefreshChannelIdList().length == 0);
			RSSUtil.DeleteChannel(ids[0]);
			resumeAgain();
			waitUntil(() -> shown(widget, R.id.nonews_small));
			// With no channel, tapping the no-news view starts the subscription screen with
			// request code 1.
			widget.findViewById(R.id.nonews_small).performClick();
			assertEquals(1, shadowOf(widgets.host).getNextStartedActivityForResult().requestCode);
		}
	}

	@Test
	public void secondSmallWidgetResumesWhenTheFirstOnesStartUpCompletes() throws Exception {
		try (Widgets.FeedServer server = new Widgets.FeedServer(dir)) {
			feed(dir, "a.xml", "A0");
			Widgets.subscribe(server.url("a.xml"));
			// Both widgets are added while the host is paused and the fetch is held, so they start
			// up together when the host resumes.
			server.hold();
			widgets.controller.pause();
			for (int i = 0; i < 2; i++) {
				widgets.host.addWidget(widgets.group, 1);
				widgets.choose(shadowOf(widgets.host).getNextStartedActivityForResult(), 0);
			}
			widgets.controller.resume();
			Workers.idle(widgets.host);
			assertTrue(Utilities.utilInit);
			// Only one request reaches the server while it is held.
			waitUntil(() -> server.requests.get() == 1);
			Workers.idle(widgets.host);
			server.release();
			waitUntil(() -> text(widgets.view(0), R.id.title_small).length() > 0
					&& text(widgets.view(1), R.id.title_small).length() > 0);
		}
	}
}
