package com.htc.roseclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.htc.newsservice.StandIns;
import com.htc.wrapper.IROSECallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RSSUtilTest {
    /**
     * Each test gets a fresh folder, so feed files written by one test never affect another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application context;
    /**
     * One callback is shared by setUp's Init and the tests' asynchronous calls, so every task's
     * result lands in the same map.
     */
    private final Callback cb = new Callback();

    /** Records what the service reports. */
    static class Callback extends IROSECallback.Stub {
        /**
         * Maps task id to error code, where 0 is success as the tests assert; it is concurrent
         * because results are written from the service side while await reads it.
         */
        final Map<Integer, Integer> results = new ConcurrentHashMap<Integer, Integer>();
        /**
         * Holds names from onSearchRecvedOne in arrival order; it is synchronized for the same
         * reason as results.
         */
        final List<String> found = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Starts with no permits; each result adds one, so await wakes as soon as something
         * arrives instead of sleeping a full poll.
         */
        final Semaphore signal = new Semaphore(0);
        /**
         * Stays -1 until onInitComplete reports, and is volatile so the test thread sees the
         * write.
         */
        volatile int init = -1;

        /**
         * The result is stored before the permit is released, so a waiter woken by the permit
         * always finds the entry.
         */
        private void done(int task, int err) {
            results.put(task, err);
            signal.release();
        }

        public void onChannelReceive(int task, int err) { done(task, err); }
        public void onChannelRefresh(int task, int err) { done(task, err); }
        /**
         * Only the final onSearchRecvedResult signals; single hits are just collected, so await
         * ends once the whole search is reported.
         */
        public void onSearchRecvedOne(int task, String name, String url, String description) { found.add(name); }
        public void onSearchRecvedResult(int task, int err) { done(task, err); }
        /**
         * It does not signal; setUp idles the looper and reads init directly instead of awaiting.
         */
        public void onInitComplete(int err) { init = err; }
        public void onOPMLResult(int task, int err) { done(task, err); }

        /** Waits for the task's result, idling the main looper between polls. */
        int await(int task) throws InterruptedException {
            // A negative id, such as the -1 returned for an unknown channel, means no task was
            // started, so waiting would only time out.
            assertTrue("task id " + task, task >= 0);
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                // The flag is read before idling, so the looper is always idled at least once
                // after the result arrives; main-thread follow-ups such as the result broadcast
                // run before the caller asserts.
                boolean done = results.containsKey(task);
                shadowOf(Looper.getMainLooper()).idle();
                if (done)
                    return results.get(task);
                // After 10 seconds without a result the test fails instead of hanging.
                assertTrue("no result for task " + task, System.currentTimeMillis() < deadline);
                // Waits up to 10 ms or until any result arrives; permits are not tied to tasks, so
                // a leftover permit only costs one extra loop.
                signal.tryAcquire(10, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StandIns.install();
        RSSUtil.Init(context, cb);
        // The bind completes on the main looper; by then onInitComplete must have reported 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cb.init);
    }

    /**
     * Writing an existing name replaces its content, which is how a test changes a feed in place
     * before refreshing it.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * minute sets both the link and the minute of the pubDate and must be 0 to 9, because it is
     * appended after a fixed "0" to form two digits; extra is raw XML placed inside the item, such
     * as an enclosure.
     */
    private static String item(String title, String description, int minute, String extra) {
        return "<item><title>" + title + "</title><link>http://localhost/" + minute + "</link><description>"
                + description + "</description><author>Ann</author><pubDate>Tue, 15 Dec 2026 10:0" + minute
                + ":00 GMT</pubDate>" + extra + "</item>";
    }

    /** Writes an RSS 2.0 feed and returns its URL. */
    private String feed(String name, String... items) throws IOException {
        // Returns the file's URI, so calling it again with the same name rewrites the feed behind
        // an existing subscription.
        return write(name, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name
                + "</title><description>About " + name + "</description>" + String.join("", items)
                + "</channel></rss>").toURI().toString();
    }

    /** Subscribes a feed through AddChannel and returns the channel id. */
    private int addFeed(String name, String... items) throws Exception {
        // AddChannel fetches the feed; await makes the test fail unless the result is 0.
        String url = feed(name, items);
        assertEquals(0, cb.await(RSSUtil.AddChannel(cb, url)));
        // The channel is looked up by URL rather than by position, because other channels may
        // already exist.
        for (Channel channel : RSSUtil.getChannels())
            if (channel.getChannelURL().equals(url))
                return channel.getChannelId();
        // Reaching here means AddChannel reported success but stored no channel with that URL.
        throw new AssertionError(url);
    }

    /**
     * Joins titles with commas and gives "" for an empty list, so each order assertion compares
     * one string.
     */
    private static String titles(List<Headline> headlines) {
        StringBuilder s = new StringBuilder();
        for (Headline h : headlines)
            s.append(s.length() == 0 ? "" : ",").append(h.getTitle());
        return s.toString();
    }

    /**
     * Returns the first headline with that title; a missing title fails the test.
     */
    private static int idOf(List<Headline> headlines, String title) {
        for (Headline h : headlines)
            if (h.getTitle().equals(title))
                return h.getId();
        throw new AssertionError(title);
    }

    @Test
    public void connectsOnceAndUnbinds() throws Exception {
        ShadowApplication app = shadowOf(context);
        // This is the binding made by setUp's Init.
        assertEquals(1, app.getBoundServiceConnections().size());
        RSSUtil.Init(context, new Callback());
        // A second Init while connected does not bind again.
        assertEquals(1, app.getBoundServiceConnections().size());
        // loclUnbind releases the existing connection.
        RSSUtil.loclUnbind();
        assertEquals(1, app.getUnboundServiceConnections().size());
        Callback sync = new Callback();
        RSSUtil.Init_For_Sync(context, sync);
        // Two Init_For_Sync calls in a row still create only one new binding, as the bound count
        // below shows.
        RSSUtil.Init_For_Sync(context, new Callback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sync.init);
        assertEquals(1, app.getBoundServiceConnections().size());
        RSSUtil.Unbind();
        // Unbind releases the sync connection, which makes two releases so far.
        assertEquals(2, app.getUnboundServiceConnections().size());
        Callback again = new Callback();
        RSSUtil.Init(context, again);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, again.init);
        // After rebinding, Init reports 0 again and the store holds no channels, since this test
        // added none.
        assertEquals(0, RSSUtil.getChannels().size());
        RSSUtil.Unbind();
        RSSUtil.Init(context, new Callback());
        // Without idling the looper the bind has not completed, so getChannels returns null rather
        // than an empty list.
        assertNull(RSSUtil.getChannels());
        RSSUtil.Unbind();
        // Each of the four completed or pending connections was released exactly once.
        assertEquals(4, app.getUnboundServiceConnections().size());
    }

    @Test
    public void channelsAreAddedRenamedAndDeleted() throws Exception {
        int news = addFeed("news.xml", item("One", "first", 1, ""), item("Two", "second", 2, ""));
        // AddChannelInternal stores the channel synchronously without fetching it, so its
        // description stays as given.
        assertTrue(RSSUtil.AddChannelInternal("Quiet", "http://localhost/quiet", "not fetched"));
        ArrayList<Channel> channels = RSSUtil.getChannels();
        assertEquals(2, channels.size());
        // getChannels lists channels in the order they were added.
        assertEquals("news.xml", channels.get(0).getChannelName());
        assertEquals("About news.xml", channels.get(0).getDescription());
        // The fetch done by AddChannel sets the last modify time; an unfetched channel is not
        // checked here.
        assertTrue(channels.get(0).getLastModifyTime() > 0);
        assertEquals("Quiet", channels.get(1).getChannelName());
        assertEquals("not fetched", channels.get(1).getDescription());
        assertEquals(2, RSSUtil.getHeadlineCount(news));
        assertTrue(RSSUtil.setChannelName(news, "Renamed"));
        assertEquals("Renamed", RSSUtil.getChannels().get(0).getChannelName());
        assertTrue(RSSUtil.DeleteChannel(news));
        assertEquals(1, RSSUtil.getChannels().size());
        // Deleting the channel removes its two headlines; the other channel never had any, so the
        // total becomes 0.
        assertEquals(0, RSSUtil.getAllHeadlinesCount());
    }

    @Test
    public void addChannelRejectsDuplicateAndUnreadableUrls() throws Exception {
        String url = feed("once.xml", item("Only", "one", 1, ""));
        assertEquals(0, cb.await(RSSUtil.AddChannel(cb, url)));
        // The same URL a second time fails with a nonzero code through the async path.
        assertNotEquals(0, cb.await(RSSUtil.AddChannel(cb, url)));
        // The synchronous path rejects the duplicate URL too.
        assertFalse(RSSUtil.AddChannelInternal("Again", url, ""));
        assertNotEquals(0, cb.await(RSSUtil.AddChannel(cb, new File(tmp.getRoot(), "missing.xml").toURI().toString())));
        // A readable file that is not a feed also fails.
        assertNotEquals(0, cb.await(RSSUtil.AddChannel(cb, write("page.html", "<html><body>no feed</body></html>")
                .toURI().toString())));
        assertEquals(1, RSSUtil.getChannels().size());
        // Only the first subscription and its single item were stored.
        assertEquals(1, RSSUtil.getAllHeadlinesCount());
    }

    @Test
    public void refreshAddsNewItemsAndBroadcastsTheResult() throws Exception {
        String url = feed("live.xml", item("Old", "kept", 1, ""));
        // The channel is added unfetched, so the refresh below is the first fetch of this feed.
        assertTrue(RSSUtil.AddChannelInternal("Live", url, ""));
        int live = RSSUtil.getChannels().get(0).getChannelId();
        final List<Intent> broadcasts = new ArrayList<Intent>();
        // The receiver must be registered before the refresh; the broadcast is delivered while
        // await idles the main looper.
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.htc.news.INTENT_TASK_RESULT"));
        int task = RSSUtil.RefreshChannel(cb, live);
        assertEquals(0, cb.await(task));
        assertEquals(1, broadcasts.size());
        // The broadcast carries the same task id that RefreshChannel returned, plus the channel
        // and the result code.
        assertEquals(task, broadcasts.get(0).getIntExtra("taskId", -1));
        assertEquals(live, broadcasts.get(0).getIntExtra("channelId", -1));
        assertEquals(0, broadcasts.get(0).getIntExtra("resultId", -1));
        assertTrue(RSSUtil.getChannels().get(0).getLastModifyTime() > 0);
        // Rewrites the same file with one extra item.
        feed("live.xml", item("Old", "kept", 1, ""), item("New", "added", 2, ""));
        assertEquals(0, cb.await(RSSUtil.RefreshChannel(cb, live)));
        // The existing item is kept and not duplicated; the new one is listed after it.
        assertEquals("Old,New", titles(RSSUtil.getHeadlineByChannelID(live)));
        // The refreshing flag is a stored value that can be set and read back directly.
        assertTrue(RSSUtil.setChannelRefreshing(live, 1));
        assertEquals(1, RSSUtil.getChannelRefreshing(live));
    }

    @Test
    public void refreshTasksQueueAndCanBeDropped() throws Exception {
        // Uses port 0 for any free loopback port, with a backlog of 50 pending connections.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept gives up after 10 seconds, so the test fails rather than hangs if the service
        // never connects.
        server.setSoTimeout(10000);
        // The slow channel points at this socket, which sends nothing until the test writes a
        // reply.
        assertTrue(RSSUtil.AddChannelInternal("Slow", "http://127.0.0.1:" + server.getLocalPort() + "/feed", ""));
        assertTrue(RSSUtil.AddChannelInternal("Fast", feed("fast.xml", item("Quick", "q", 1, "")), ""));
        int slow = RSSUtil.getChannels().get(0).getChannelId();
        int fast = RSSUtil.getChannels().get(1).getChannelId();
        int slowTask = RSSUtil.RefreshChannel(cb, slow);
        // The second refresh is queued behind the first while the slow fetch is held open.
        int fastTask = RSSUtil.RefreshChannel(cb, fast);
        // accept returns only once the service has connected, which shows the slow refresh is in
        // progress.
        Socket request = server.accept(); // the slow channel is being fetched
        assertEquals(slow, RSSUtil.getRefreshingChannelId());
        // The list holds the running channel first, then the queued one.
        assertArrayEquals(new int[] { slow, fast }, RSSUtil.getRefreshChannelIdList());
        // Removing the queued channel also drops its task, so cancelTask on that task finds
        // nothing.
        assertTrue(RSSUtil.stopRefreshChannel(fast));
        assertFalse(RSSUtil.cancelTask(fastTask));
        // The running task can be cancelled while its fetch is still waiting.
        assertTrue(RSSUtil.cancelTask(slowTask));
        assertArrayEquals(new int[0], RSSUtil.getRefreshChannelIdList());
        // With nothing running, the refreshing channel id is -1.
        assertEquals(-1, RSSUtil.getRefreshingChannelId());
        OutputStream out = request.getOutputStream();
        // The reply arrives after cancellation; the assertions below check that its item is never
        // stored.
        out.write(("HTTP/1.0 200 OK\r\n\r\n<rss><channel><title>Slow</title>" + item("Late", "l", 2, "")
                + "</channel></rss>").getBytes("UTF-8"));
        request.close();
        server.close();
        // A fresh refresh of the fast channel still runs and succeeds after the earlier tasks were
        // dropped.
        assertEquals(0, cb.await(RSSUtil.RefreshChannel(cb, fast)));
        // Neither the cancelled task nor the dropped task ever reported a result.
        assertFalse(cb.results.containsKey(slowTask) || cb.results.containsKey(fastTask));
        assertEquals(0, RSSUtil.getHeadlineCount(slow));
        assertEquals(1, RSSUtil.getHeadlineCount(fast));
    }

    @Test
    public void failedRefreshKeepsTheChannel() throws Exception {
        // This is the same path that feed writes for that name, so deleting it breaks the
        // subscription.
        File file = new File(tmp.getRoot(), "gone.xml");
        int gone = addFeed("gone.xml", item("Stays", "s", 1, ""));
        long modified = RSSUtil.getChannels().get(0).getLastModifyTime();
        assertTrue(file.delete());
        // A refresh of the missing file fails with a nonzero code.
        assertNotEquals(0, cb.await(RSSUtil.RefreshChannel(cb, gone)));
        assertEquals(1, RSSUtil.getHeadlineCount(gone));
        // A failed refresh keeps both the headlines and the last modify time.
        assertEquals(modified, RSSUtil.getChannels().get(0).getLastModifyTime());
        // An unknown channel returns -1 at once and starts no task.
        assertEquals(-1, RSSUtil.RefreshChannel(cb, gone + 100));
        // The channel is neither running nor queued, so there is nothing to stop.
        assertFalse(RSSUtil.stopRefreshChannel(gone));
        assertFalse(RSSUtil.cancelTask(999));
    }

    @Test
    public void catalogueIsLoadedAndSubscribed() throws Exception {
        // The outer Sport outline only groups the entries; only outlines with an xmlUrl become
        // catalogue entries.
        File opml = write("catalogue.opml", "<opml version=\"1.0\"><body><outline text=\"Sport\">"
                + "<outline text=\"Goals\" xmlUrl=\"http://localhost/goals\" category=\"Sport\"/></outline>"
                + "<outline text=\"Markets\" xmlUrl=\"http://localhost/markets\" category=\"Business\"/></body></opml>");
        // preinstall takes a file path, not a URI.
        RSSUtil.preinstall(opml.getPath());
        RSSUtil.insertPreinstallChannel("Weather", "http://localhost/weather", "Local", "weather.png");
        ArrayList<Channel> catalogue = RSSUtil.getPreinstallChannels();
        // The two feed outlines plus the inserted entry make three, in that order.
        assertEquals(3, catalogue.size());
        assertEquals("Goals", catalogue.get(0).getChannelName());
        assertEquals("Sport", catalogue.get(0).getChannelCategory());
        assertEquals("http://localhost/markets", catalogue.get(1).getChannelURL());
        assertEquals("weather.png", catalogue.get(2).getIcon());
        // The preinstall id is separate from any channel id.
        int weather = catalogue.get(2).getPreinstallID();
        assertTrue(RSSUtil.addChannelFromPreinstall(weather));
        // Subscribing the same entry again fails, and so does an id that is not in the catalogue.
        assertFalse(RSSUtil.addChannelFromPreinstall(weather));
        assertFalse(RSSUtil.addChannelFromPreinstall(999));
        Channel subscribed = RSSUtil.getChannels().get(0);
        assertEquals("Weather", subscribed.getChannelName());
        // The subscribed channel keeps the catalogue id it came from.
        assertEquals(weather, subscribed.getPreinstallID());
        // Loading the catalogue subscribes nothing else.
        assertEquals(1, RSSUtil.getChannels().size());
    }

    @Test
    public void headlineListsAndCountsFollowTheirState() throws Exception {
        // Only the file's existence matters here; its bytes are not a real image.
        String image = write("pic.jpg", "jpeg").toURI().toString();
        int a = addFeed("a.xml", item("A1", "first", 1, ""), item("A2", "second", 2,
                "<enclosure url=\"" + image + "\" length=\"4\" type=\"image/jpeg\"/>"), item("A3", "third", 3, ""));
        int b = addFeed("b.xml", item("B1", "other", 4, ""));
        assertEquals(4, RSSUtil.getAllHeadlines().size());
        ArrayList<Headline> inA = RSSUtil.getHeadlineByChannelID(a);
        assertEquals("A1,A2,A3", titles(inA));
        Headline a2 = inA.get(1);
        // The enclosure image is stored as a file named after the headline id with the imgT.jpg
        // suffix, and that file exists.
        assertTrue(a2.getImg().endsWith("/" + a2.getId() + "imgT.jpg") && new File(a2.getImg()).exists());
        // A headline without an image enclosure has "" rather than null.
        assertEquals("", inA.get(0).getImg());
        assertEquals("Ann", a2.getAuthor());
        assertEquals("second", a2.getDescription());
        // The expected value is the pubDate that item writes for minute 2, in milliseconds since
        // the epoch.
        assertEquals(1797328920000L, a2.getUpdateTime());
        assertTrue(RSSUtil.setHeadlineRead(inA.get(0).getId(), true));
        assertTrue(RSSUtil.setHeadlineRead(idOf(RSSUtil.getAllHeadlines(), "B1"), true));
        assertTrue(RSSUtil.setHeadlineLock(a2.getId(), true));
        assertTrue(RSSUtil.setHeadlinePredownload(inA.get(2).getId(), 1));
        // Read headlines are ordered newest first: B1 has minute 4 and A1 minute 1.
        assertEquals("B1,A1", titles(RSSUtil.getAllHeadlinesRead()));
        assertEquals("A1", titles(RSSUtil.getReadHeadlineByChannelID(a)));
        // A2 is locked but still unread, so it is listed here after the newer A3.
        assertEquals("A3,A2", titles(RSSUtil.getAllHeadlinesUnRead()));
        assertEquals("", titles(RSSUtil.getUnreadHeadlineByChannelID(b)));
        assertEquals("A2", titles(RSSUtil.getAllHeadlinesLocked()));
        assertEquals("", titles(RSSUtil.getLockedHeadlineByChannelID(b)));
        // Any nonzero predownload value counts as predownloaded, as A3 with 1 shows.
        assertEquals("A3", titles(RSSUtil.getAllHeadlinesPredownloaded()));
        assertEquals("A3", titles(RSSUtil.getPredownloadedHeadlineByChannelID(a)));
        assertEquals(4, RSSUtil.getAllHeadlinesCount());
        // A channel id of -1 counts headlines in all channels.
        assertEquals(4, RSSUtil.getHeadlineCount(-1));
        assertEquals(3, RSSUtil.getHeadlineCount(a));
        // Only A2 and A3 remain unread, because A1 and B1 were marked read.
        assertEquals(2, RSSUtil.getAllUnreadHeadlineCount());
        assertEquals(2, RSSUtil.getUnreadHeadlineCount(a));
        assertEquals(1, RSSUtil.getAllLockedHeadlineCount());
        assertEquals(0, RSSUtil.getLockedHeadlineCount(b));
        assertEquals(1, RSSUtil.getAllPredownloadedHeadlineCount());
        assertEquals(1, RSSUtil.getPredownloadedHeadlineCount(a));
    }

    @Test
    public void headlineStateIsSetAndDeleted() throws Exception {
        int s = addFeed("s.xml", item("S1", "one", 1, ""), item("S2", "two", 2, ""));
        ArrayList<Headline> list = RSSUtil.getHeadlineByChannelID(s);
        Headline s1 = list.get(0);
        assertTrue(RSSUtil.setHeadlineRead(s1.getId(), true));
        // The headline objects in the list take their read flags from the store, limited to
        // channel s.
        RSSUtil.updateHeadlineReadState(list, s);
        assertTrue(s1.isReadMark());
        assertFalse(list.get(1).isReadMark());
        assertTrue(RSSUtil.setHeadlineRead(s1.getId(), false));
        // With -1 the update covers all channels, and it clears the flag set earlier.
        RSSUtil.updateHeadlineReadState(list, -1);
        assertFalse(s1.isReadMark());
        assertTrue(RSSUtil.setHeadlineLock(s1.getId(), true));
        assertTrue(RSSUtil.setHeadlinePredownload(s1.getId(), 2));
        // Lock and predownload are checked on a freshly read list.
        assertTrue(RSSUtil.getHeadlineByChannelID(s).get(0).isLocked());
        assertEquals(2, RSSUtil.getHeadlineByChannelID(s).get(0).isPredownload());
        assertTrue(RSSUtil.DeleteHeadline(list.get(1).getId()));
        // Deleting S2 leaves only S1 in the channel.
        assertEquals("S1", titles(RSSUtil.getHeadlineByChannelID(s)));
    }

    @Test
    public void unknownIdsChangeNothing() throws Exception {
        // With one channel and one headline, c + 1 and h + 1 name ids that do not exist.
        int c = addFeed("c.xml", item("C1", "one", 1, ""));
        int h = RSSUtil.getAllHeadlines().get(0).getId();
        assertFalse(RSSUtil.setHeadlineRead(h + 1, true));
        assertFalse(RSSUtil.setHeadlineLock(h + 1, true));
        assertFalse(RSSUtil.setHeadlinePredownload(h + 1, 1));
        assertFalse(RSSUtil.DeleteHeadline(h + 1));
        assertFalse(RSSUtil.AddTagMap("tag", h + 1));
        assertFalse(RSSUtil.setChannelName(c + 1, "x"));
        assertFalse(RSSUtil.setChannelRefreshing(c + 1, 1));
        assertFalse(RSSUtil.DeleteChannel(c + 1));
        assertEquals(0, RSSUtil.getHeadlineCount(c + 1));
        assertEquals(0, RSSUtil.getChannelRefreshing(c + 1));
        assertEquals("", titles(RSSUtil.getHeadlineByChannelID(c + 1)));
        // The failed AddTagMap created no tag.
        assertEquals(0, RSSUtil.GetAllTag().length);
        assertEquals(1, RSSUtil.getAllHeadlinesCount());
        // The failed rename left the channel's name unchanged.
        assertEquals("c.xml", RSSUtil.getChannels().get(0).getChannelName());
    }

    @Test
    public void tagsMapHeadlines() throws Exception {
        addFeed("t.xml", item("T1", "one", 1, ""), item("T2", "two", 2, ""));
        ArrayList<Headline> list = RSSUtil.getAllHeadlines();
        int t1 = idOf(list, "T1"), t2 = idOf(list, "T2");
        assertTrue(RSSUtil.AddTagMap("work", t1));
        assertTrue(RSSUtil.AddTagMap("work", t2));
        assertTrue(RSSUtil.AddTagMap("home", t1));
        // Tags come back sorted, not in the order they were added.
        assertArrayEquals(new String[] { "home", "work" }, RSSUtil.GetAllTag());
        assertArrayEquals(new String[] { "work" }, RSSUtil.GetTagByHeadlineID(t2));
        // Headlines for a tag are listed newest first.
        assertEquals("T2,T1", titles(RSSUtil.getHeadlineByTag("work")));
        assertEquals(2, RSSUtil.getTagHeadlineCount("work"));
        assertTrue(RSSUtil.DeleteTagMap("work", t2));
        // Removing a mapping that is already gone returns false.
        assertFalse(RSSUtil.DeleteTagMap("work", t2));
        assertEquals(1, RSSUtil.getTagHeadlineCount("work"));
        // DeleteTag removes the tag together with its remaining mapping; a second delete finds
        // nothing.
        assertTrue(RSSUtil.DeleteTag("work"));
        assertFalse(RSSUtil.DeleteTag("work"));
        assertArrayEquals(new String[] { "home" }, RSSUtil.GetAllTag());
        assertTrue(RSSUtil.DeleteHeadline(t1));
        // Deleting the only headline still tagged "home" removes that tag as well.
        assertEquals(0, RSSUtil.GetAllTag().length);
    }

    @Test
    public void keywordsMapMatchingHeadlines() throws Exception {
        addFeed("k.xml", item("Apple harvest", "fruit", 1, ""), item("Markets", "APPLE shares rise", 2, ""),
                item("Rain", "wet", 3, ""));
        // Matching ignores case and checks both title and description; applyOneKeyword stores the
        // mappings and returns the matches, newest first.
        assertEquals("Markets,Apple harvest", titles(RSSUtil.applyOneKeyword("apple")));
        assertEquals("Markets,Apple harvest", titles(RSSUtil.getHeadlineByKeyword("apple")));
        assertArrayEquals(new String[] { "apple" }, RSSUtil.GetAllKeyword());
        assertEquals(2, RSSUtil.getKeywordHeadlineCount("apple"));
        // Removing one mapping leaves the keyword and its other headline in place.
        assertTrue(RSSUtil.DeleteKeywordMap("apple", idOf(RSSUtil.getAllHeadlines(), "Markets")));
        assertEquals(1, RSSUtil.getKeywordHeadlineCount("apple"));
        assertTrue(RSSUtil.DeleteKeyword("apple"));
        assertFalse(RSSUtil.DeleteKeyword("apple"));
        assertEquals(0, RSSUtil.GetAllKeyword().length);
        // Once the keyword is deleted, its count is 0 and no error is raised.
        assertEquals(0, RSSUtil.getKeywordHeadlineCount("apple"));
    }

    @Test
    public void opmlExportsAndImportsSubscriptions() throws Exception {
        // The ampersand checks that names survive the export and import round trip.
        assertTrue(RSSUtil.AddChannelInternal("One & Co", "http://localhost/one", ""));
        assertTrue(RSSUtil.AddChannelInternal("Two", "http://localhost/two", ""));
        int one = RSSUtil.getChannels().get(0).getChannelId();
        int two = RSSUtil.getChannels().get(1).getChannelId();
        String path = new File(tmp.getRoot(), "subs.opml").getPath();
        assertEquals(0, cb.await(RSSUtil.StartExportOPML(cb, path, new int[] { one, two })));
        assertTrue(RSSUtil.DeleteChannel(one));
        // Import restores the deleted channel; "Two" is not added a second time, so two channels
        // remain.
        assertEquals(0, cb.await(RSSUtil.StartImport(cb, path)));
        ArrayList<Channel> channels = RSSUtil.getChannels();
        assertEquals(2, channels.size());
        // The restored channel is added after the one that stayed.
        assertEquals("One & Co", channels.get(1).getChannelName());
        assertEquals("http://localhost/one", channels.get(1).getChannelURL());
        String nowhere = new File(tmp.getRoot(), "no/such/dir.opml").getPath();
        assertNotEquals(0, cb.await(RSSUtil.StartExportOPML(cb, nowhere, new int[] { two })));
        // Export into a missing directory fails, and import of the absent file fails too.
        assertNotEquals(0, cb.await(RSSUtil.StartImport(cb, nowhere)));
    }

    @Test
    public void searchFindsCatalogueEntries() throws Exception {
        RSSUtil.insertPreinstallChannel("Goals Daily", "http://localhost/goals", "Sport", "");
        RSSUtil.insertPreinstallChannel("Markets", "http://localhost/markets", "Business", "");
        RSSUtil.insertPreinstallChannel("Racing", "http://sport.localhost/racing", "Motors", "");
        // The search ignores case: Goals Daily matches through its category and Racing through its
        // URL; single hits arrive through onSearchRecvedOne before the final result.
        assertEquals(0, cb.await(RSSUtil.SearchFeed(cb, "SPORT", 0)));
        assertEquals("[Goals Daily, Racing]", cb.found.toString());
        cb.found.clear();
        assertEquals(0, cb.await(RSSUtil.SearchFeed(cb, "weather", 0)));
        assertTrue(cb.found.isEmpty());
    }

    @Test
    public void orderFlagAndSortingOrderHeadlines() throws Exception {
        addFeed("o.xml", item("T1", "one", 1, ""), item("T2", "two", 2, ""));
        // New-first order is on by default, so the unread list starts with the newer T2.
        assertTrue(RSSUtil.isNewFirst());
        assertEquals("T2,T1", titles(RSSUtil.getAllHeadlinesUnRead()));
        RSSUtil.setNewFirst(false);
        assertFalse(RSSUtil.isNewFirst());
        // Turning the flag off reverses the order of later queries.
        assertEquals("T1,T2", titles(RSSUtil.getAllHeadlinesUnRead()));
        ArrayList<Headline> list = RSSUtil.getAllHeadlines();
        // setHeadlineOrder sorts by update time in memory: true puts the newest first and false
        // the oldest first.
        assertEquals("T2,T1", titles(RSSUtil.setHeadlineOrder(list, true)));
        assertEquals("T1,T2", titles(RSSUtil.setHeadlineOrder(list, false)));
    }

    @Test
    public void modelsCarryWhatTheServiceSends() throws Exception {
        // Item b has no description or author, a link with leading spaces, and the same pubDate as
        // item a, whose minute is 0.
        addFeed("m.xml", "<item><title>b</title><link>  http://localhost/b</link><pubDate>Tue, 15 Dec 2026 10:00:00 GMT"
                + "</pubDate><enclosure url=\"http://localhost/b.mp3\" length=\"99\" type=\"audio/mpeg\"/></item>",
                item("a", "same time", 0, ""));
        ArrayList<Headline> list = RSSUtil.getAllHeadlinesUnRead();
        // Both items share one time, so b is found by title rather than by position.
        Headline b = list.get(list.get(0).getTitle().equals("b") ? 0 : 1);
        // The stored link has its leading spaces removed.
        assertEquals("http://localhost/b", b.getHeadlineURL());
        assertEquals("http://localhost/b.mp3", b.getEnclosure_url());
        assertEquals("audio/mpeg", b.getEnclosure_type());
        assertEquals(99, b.getEnclosure_length());
        // With equal update times, ascending order lists a before b.
        assertEquals("a,b", titles(RSSUtil.setHeadlineOrder(list, false)));
        Headline.GeoItem line = new Headline.GeoItem("25,26|121,122");
        // A value with commas inside its parts is read as a line, and "25|121" is read as a point.
        assertEquals(Headline.GeoItem.GEO_LINE, line.getType());
        assertEquals("25,26|121,122", line.toString());
        assertEquals(Headline.GeoItem.GEO_POINT, new Headline.GeoItem("25|121").getType());
        // A null bundle gives null rather than an exception.
        assertNull(RoseClientUtil.BundleToHeadline(null));
        assertNull(RoseClientUtil.BundleToChannel(null));
    }
}
