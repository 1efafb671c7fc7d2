/*
 * Builds a host activity with the library's services prepared, and provides the steps tests
 * repeat: subscribing channels, writing feed files, serving them over loopback, adding a widget,
 * and finding a widget's view. Adding a widget runs the subscription screen for the host's request
 * and hands the result back to the host. The constructor resets Utilities' static state, so each
 * test must make a new instance before adding widgets. The helpers that touch only the library and
 * files are static, while add, choose and view use this instance's host and controller.
 */
package com.htc.NewsReaderWidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.htc.home.HostActivity;
import com.htc.newsservice.StandIns;
import com.htc.roseclient.RSSUtil;
import com.htc.wrapper.IROSECallback;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the home-screen host with the news service stand-ins wired in, and the user's
 * steps of subscribing channels and adding widgets through NewsGroupItem and SubscribeAct.
 */
class Widgets {
	final ActivityController<HostActivity> controller;
	final HostActivity host;
	final NewsGroupItem group = new NewsGroupItem();

	Widgets() {
		// utilInit true with widgetCount zero is the state with no widgets, the same values tests
		// assert after the last removal.
		Utilities.utilInit = true;
		Utilities.widgetCount = 0;
		StandIns.install();
		// The reader has set up its settings before any widget runs: several widgets' worker
		// threads seeding an empty store at once would share Utilities' one ContentValues.
		Utilities.getSettingValue(RuntimeEnvironment.getApplication(), Utilities.SORT_ORDER);
		controller = Robolectric.buildActivity(HostActivity.class).setup();
		host = controller.get();
	}

	/** Subscribes channels through the library without fetching them; returns their ids. */
	static int[] subscribe(String... urls) {
		// Idling runs whatever Init posted to the main looper before any channels are added.
		RSSUtil.Init(RuntimeEnvironment.getApplication(), new Callback());
		shadowOf(Looper.getMainLooper()).idle();
		for (String url : urls) {
			// The channel name is the file name without its extension, so a URL ending in a.xml
			// gives channel a.
			RSSUtil.AddChannelInternal(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')), url, "");
		}
		int[] ids = new int[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// Ids are read by position, so ids[i] matches urls[i] only when getChannels lists
			// channels in subscription order with none added earlier.
			ids[i] = RSSUtil.getChannels().get(i).getChannelId();
		}
		return ids;
	}

	/**
	 * Writes an RSS 2.0 feed with one item per title and returns its URL. Feed "a.xml" dates its
	 * items from 10:00 a minute apart, "b.xml" from 10:10, and so on; a title that starts with "+"
	 * gets an image enclosure.
	 */
	static String feed(File dir, String name, String... titles) throws IOException {
		// Every call rewrites image.png in the folder, which the enclosure URLs point to.
		File image = image(new File(dir, "image.png"));
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>" + name + "</title>");
		for (int i = 0; i < titles.length; i++) {
			// The plus only marks an image and is stripped from the title.
			String title = titles[i].replace("+", "");
			rss.append("<item><title>").append(title).append("</title><link>http://localhost/").append(name)
					.append('/').append(i).append("</link><description>About ").append(title)
					.append(String.format("</description><author>Ann</author><pubDate>Tue, 15 Dec 2026 10:%02d:00 GMT",
							i + 10 * (name.charAt(0) - 'a')))
					.append("</pubDate>").append(titles[i].startsWith("+") ? "<enclosure url=\"" + image.toURI()
							+ "\" length=\"1\" type=\"image/png\"/>" : "").append("</item>");
		}
		try (FileWriter writer = new FileWriter(new File(dir, name))) {
			writer.write(rss.append("</channel></rss>").toString());
		}
		// Returns a file URI; under FeedServer the same file is served by its name.
		return new File(dir, name).toURI().toString();
	}

	/** Writes a small PNG image to the file and returns the file. */
	static File image(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Serves the feeds of a folder on loopback and counts the requests; while held, each request
	 * waits for release.
	 */
	static class FeedServer implements Closeable {
		private final HttpServer server;
		/**
		 * Starts open (count zero) so requests pass until hold swaps in a closed latch; volatile
		 * so the server thread sees the new latch.
		 */
		private volatile CountDownLatch gate = new CountDownLatch(0);
		final AtomicInteger requests = new AtomicInteger();

		FeedServer(File dir) throws IOException {
			// Port 0 picks a free port, which url reads back.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// Counting before waiting lets tests see that a request has arrived while it is
				// still held.
				requests.incrementAndGet();
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				// The request path is resolved against the folder, so /a.xml serves a.xml from
				// dir.
				byte[] body = Files.readAllBytes(new File(dir, exchange.getRequestURI().getPath()).toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}

		String url(String name) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
		}

		void hold() {
			// Requests that read the gate after this wait until release.
			gate = new CountDownLatch(1);
		}

		void release() {
			gate.countDown();
		}

		public void close() {
			// Releasing first frees any held request, so stopping does not leave it blocked.
			release();
			server.stop(0);
		}
	}

	/**
	 * Adds the entry at index with the host paused, as while the subscription screen is in front,
	 * choosing row choice there (0 is "show all"), then resumes the host.
	 */
	void add(int index, int choice) {
		// The host is resumed only after the result has been handed over.
		controller.pause();
		host.addWidget(group, index);
		choose(shadowOf(host).getNextStartedActivityForResult(), choice);
		controller.resume();
	}

	/** Runs SubscribeAct for a request that the host or a widget started, and hands back its result. */
	void choose(ShadowActivity.IntentForResult request, int choice) {
		// Clears earlier starts, so later checks see only what comes after this choice.
		shadowOf(host).clearNextStartedActivities();
		SubscribeAct screen = Robolectric.buildActivity(SubscribeAct.class, new Intent(request.intent)).setup().get();
		// Idling lets showChannels fill the list before the click.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.findViewById(R.id.sub_htclist);
		list.performItemClick(null, choice, 0);
		// Passing the request intent lets the host match the result to the request that started
		// the screen.
		shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The root view of the widget at index. */
	View view(int index) {
		// Each widget sits in a cell of the host's screen layout, and the widget's root is the
		// cell's first child.
		ViewGroup screen = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
		return ((ViewGroup) screen.getChildAt(index)).getChildAt(0);
	}

	/**
	 * Lets the host's clock run a tenth of a second at a time, giving the worker threads a moment
	 * between steps, until the condition holds.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Twenty seconds of wall-clock time, not looper time, bound the wait.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			// Advancing the main looper runs posted UI work and timers; the short sleep lets
			// worker threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(5);
		}
	}

	/**
	 * Ignores every event; subscribe and refresh calls need a callback, but the tests check the
	 * library or the views instead.
	 */
	static class Callback extends IROSECallback.Stub {
		public void onChannelReceive(int taskid, int err) {
		}

		public void onChannelRefresh(int taskid, int err) {
		}

		public void onSearchRecvedOne(int taskid, String siteName, String siteUrl, String description) {
		}

		public void onSearchRecvedResult(int taskid, int err) {
		}

		public void onInitComplete(int err) {
		}

		public void onOPMLResult(int taskid, int err) {
		}
	}
}
