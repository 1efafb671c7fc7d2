// Stand-in for the news service that RSSUtil binds (action com.htc.wrapper.newsservice, category
// NewsService) and calls through IROSE. Tasks run one at a time on a worker thread.
package com.htc.newsservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.htc.roseclient.RoseClientUtil;
import com.htc.wrapper.IROSE;
import com.htc.wrapper.IROSECallback;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class NewsService extends Service {
    private static final String TAG = "NewsService";
    private static final int ERR_FEED = 1;
    private static final int ERR_DUPLICATE = 2;
    private static final String HEADLINE_COLUMNS = "h._id, h.channel_id, h.headline_name, h.headline_description,"
            + " h.url, h.author, h.updatetime, h.readstate, h.lockstate, h.predownload, h.img_path,"
            + " h.enclosure_url, h.enclosure_length, h.enclosure_type";

    private NewsDatabase mDb;
    private SharedPreferences mPrefs;
    private IROSECallback mCallback;
    /** Tasks waiting, with the running one first; a dropped task is no longer in it. */
    private final ArrayList<Task> mTasks = new ArrayList<Task>();
    private Task mRunning;
    private Thread mWorker;
    private int mNextTaskId = 0;

    private abstract class Task {
        final int id;
        final int channelId;
        final IROSECallback cb;

        Task(IROSECallback cb, int channelId) {
            this.cb = cb;
            this.channelId = channelId;
            synchronized (mTasks) {
                id = mNextTaskId++;
            }
        }

        /** Does the work and gives the error code, 0 for success. */
        abstract int run() throws Exception;

        abstract void report(int err) throws RemoteException;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDb = new NewsDatabase(this);
        mPrefs = getSharedPreferences("newsservice", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private SQLiteDatabase db() {
        return mDb.getWritableDatabase();
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++)
            a[i] = String.valueOf(values[i]);
        return a;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The first column of the first row, null when there is none. */
    private String first(String sql, String... a) {
        Cursor c = db().rawQuery(sql, a);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private boolean subscribed(String url) {
        return DatabaseUtils.queryNumEntries(db(), "channel", "url = ?", args(url)) > 0;
    }

    private long insertChannel(String name, String url, String description, long time) {
        ContentValues cv = new ContentValues();
        cv.put("name", nz(name));
        cv.put("url", url);
        cv.put("description", nz(description));
        cv.put("lastmodify", time);
        return db().insert("channel", null, cv);
    }

    private int start(Task t) {
        synchronized (mTasks) {
            mTasks.add(t);
            if (mWorker == null) {
                mWorker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, TAG);
                mWorker.start();
            }
        }
        return t.id;
    }

    private void work() {
        while (true) {
            Task t;
            synchronized (mTasks) {
                if (mTasks.isEmpty()) {
                    mWorker = null;
                    return;
                }
                t = mRunning = mTasks.get(0);
            }
            int err;
            try {
                err = t.run();
            } catch (Exception e) {
                Log.w(TAG, "task " + t.id + " failed: " + e);
                // In this stub any exception, whether from the network, the parser or SQLite,
                // becomes error 1.
                err = ERR_FEED;
            }
            synchronized (mTasks) {
                mRunning = null;
                // A task cancelled while it runs still finishes run here, but it is no longer in
                // the list, so it gets no report; AddChannel and RefreshChannel check dropped
                // before they write.
                if (!mTasks.remove(t))
                    continue;
            }
            try {
                t.report(err);
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }
        }
    }

    private boolean dropped(Task t) {
        synchronized (mTasks) {
            return !mTasks.contains(t);
        }
    }

    private static class Feed {
        String title = "";
        String description = "";
        final ArrayList<ContentValues> items = new ArrayList<ContentValues>();
    }

    /** Reads an RSS 2.0 feed; throws when the URL can't be read or holds no channel. */
    private static Feed readFeed(String url) throws IOException, XmlPullParserException {
        InputStream in = new URL(url).openStream();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            Feed feed = null;
            ContentValues item = null;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                String tag = p.getName();
                if (ev == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                    feed.items.add(item);
                    item = null;
                }
                if (ev != XmlPullParser.START_TAG)
                    continue;
                // Only RSS 2.0 tags are read, so a feed with no channel element, such as Atom,
                // fails with a parser exception.
                if ("channel".equals(tag)) {
                    feed = new Feed();
                } else if (feed == null) {
                    continue;
                } else if ("item".equals(tag)) {
                    item = new ContentValues();
                    for (String column : new String[] { "headline_name", "headline_description", "url", "author" })
                        item.put(column, "");
                } else if (item == null) {
                    if ("title".equals(tag) && feed.title.length() == 0)
                        feed.title = p.nextText().trim();
                    else if ("description".equals(tag) && feed.description.length() == 0)
                        feed.description = p.nextText().trim();
                } else if ("enclosure".equals(tag)) {
                    item.put("enclosure_url", p.getAttributeValue(null, "url"));
                    item.put("enclosure_type", p.getAttributeValue(null, "type"));
                    try {
                        item.put("enclosure_length", Long.parseLong(p.getAttributeValue(null, "length")));
                    } catch (NumberFormatException e) {
                        item.put("enclosure_length", 0L);
                    }
                } else if ("pubDate".equals(tag)) {
                    try {
                        item.put("updatetime", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                                .parse(p.nextText().trim()).getTime());
                    } catch (ParseException e) {
                        // A pubDate that fails to parse is only logged, and storeItems then stamps
                        // the item with the time of the refresh.
                        Log.w(TAG, e);
                    }
                } else {
                    String column = "title".equals(tag) ? "headline_name" : "description".equals(tag)
                            ? "headline_description" : "link".equals(tag) ? "url" : "author".equals(tag) ? "author" : null;
                    if (column != null)
                        item.put(column, p.nextText());
                }
            }
            if (feed == null)
                throw new XmlPullParserException("no RSS channel in " + url);
            return feed;
        } finally {
            in.close();
        }
    }

    /** Adds the feed's items the channel does not hold yet (same link and title). */
    private void storeItems(long channelId, Feed feed, long now) {
        SQLiteDatabase db = db();
        for (ContentValues item : feed.items) {
            if (DatabaseUtils.queryNumEntries(db, "headline", "channel_id = ? AND url = ? AND headline_name = ?",
                    args(channelId, item.getAsString("url"), item.getAsString("headline_name"))) > 0)
                continue;
            item.put("channel_id", channelId);
            if (!item.containsKey("updatetime"))
                item.put("updatetime", now);
            long id = db.insert("headline", null, item);
            String type = item.getAsString("enclosure_type");
            if (id >= 0 && type != null && type.startsWith("image/")) {
                // Only enclosures of an image/ type are downloaded, synchronously on the worker,
                // to the headline id plus imgT.jpg in the app's files folder; a failed download
                // leaves img_path empty.
                File file = new File(getFilesDir(), id + "imgT.jpg");
                try {
                    copy(new URL(item.getAsString("enclosure_url")).openStream(), new FileOutputStream(file));
                    ContentValues cv = new ContentValues();
                    cv.put("img_path", file.getPath());
                    db.update("headline", cv, "_id = ?", args(id));
                } catch (IOException e) {
                    Log.w(TAG, "image of headline " + id + ": " + e);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /** The outlines with an xmlUrl of an OPML file, as {text, xmlUrl, category}. */
    private static ArrayList<String[]> readOpml(String path) throws IOException, XmlPullParserException {
        ArrayList<String[]> list = new ArrayList<String[]>();
        InputStream in = new FileInputStream(path);
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            boolean opml = false;
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG)
                    continue;
                opml |= "opml".equals(p.getName());
                String url = p.getAttributeValue(null, "xmlUrl");
                if ("outline".equals(p.getName()) && url != null) {
                    String text = p.getAttributeValue(null, "text");
                    if (text == null)
                        text = p.getAttributeValue(null, "title");
                    list.add(new String[] { text == null ? url : text, url, nz(p.getAttributeValue(null, "category")) });
                }
            }
            if (!opml)
                throw new XmlPullParserException("not OPML: " + path);
        } finally {
            in.close();
        }
        return list;
    }

    /** FROM and WHERE of a headline code (as GetHeadlines takes them); a negative channel means all. */
    private static String headlineFilter(int channelId, int code, String str, ArrayList<String> a) {
        // Codes 6 to 8 filter by tag (6) or keyword (7, 8) and ignore the channel; 2 keeps locked,
        // 3 read, 4 unread and 5 predownloaded headlines, and any other code keeps all of them.
        if (code >= 6 && code <= 8) {
            a.add(nz(str));
            return code == 6 ? " FROM headline h JOIN tagmap m ON m.headline_id = h._id WHERE m.tag = ?"
                    : " FROM headline h JOIN keywordmap m ON m.headline_id = h._id WHERE m.keyword = ?";
        }
        String where = code == 2 ? "h.lockstate = 1" : code == 3 ? "h.readstate = 1" : code == 4 ? "h.readstate = 0"
                : code == 5 ? "h.predownload <> 0" : "1";
        if (channelId >= 0) {
            where += " AND h.channel_id = ?";
            a.add(String.valueOf(channelId));
        }
        return " FROM headline h WHERE " + where;
    }

    private int order() {
        return mPrefs.getInt("order", 1);
    }

    private final IROSE.Stub mBinder = new IROSE.Stub() {
        public void Init(IROSECallback cb) throws RemoteException {
            mCallback = cb;
            if (cb != null)
                cb.onInitComplete(0);
        }

        public void Unbind() {
            mCallback = null;
        }

        public int AddChannel(IROSECallback cb, final String url) {
            return start(new Task(cb, -1) {
                int run() throws Exception {
                    if (subscribed(url))
                        return ERR_DUPLICATE;
                    Feed feed = readFeed(url);
                    if (dropped(this))
                        return 0;
                    long now = System.currentTimeMillis();
                    storeItems(insertChannel(feed.title, url, feed.description, now), feed, now);
                    return 0;
                }

                void report(int err) throws RemoteException {
                    if (cb != null)
                        cb.onChannelReceive(id, err);
                }
            });
        }

        public boolean AddChannelInternal(String name, String url, String description) {
            return !subscribed(url) && insertChannel(name, url, description, 0) >= 0;
        }

        public int RefreshChannel(IROSECallback cb, final int channelId) {
            final String url = first("SELECT url FROM channel WHERE _id = ?", args(channelId));
            if (url == null)
                return -1;
            return start(new Task(cb, channelId) {
                int run() throws Exception {
                    Feed feed = readFeed(url);
                    if (dropped(this))
                        return 0;
                    long now = System.currentTimeMillis();
                    storeItems(channelId, feed, now);
                    ContentValues cv = new ContentValues();
                    cv.put("lastmodify", now);
                    db().update("channel", cv, "_id = ?", args(channelId));
                    return 0;
                }

                void report(int err) throws RemoteException {
                    sendBroadcast(new Intent("com.htc.news.INTENT_TASK_RESULT").putExtra("taskId", id)
                            .putExtra("channelId", channelId).putExtra("resultId", err));
                    if (cb != null)
                        cb.onChannelRefresh(id, err);
                }
            });
        }

        private boolean drop(boolean byTask, int id) {
            boolean found = false;
            synchronized (mTasks) {
                for (Iterator<Task> it = mTasks.iterator(); it.hasNext();) {
                    Task t = it.next();
                    if (byTask ? t.id == id : t.channelId == id) {
                        it.remove();
                        found = true;
                    }
                }
            }
            return found;
        }

        public boolean stopRefreshChannel(int channelId) {
            return channelId >= 0 && drop(false, channelId);
        }

        public boolean cancelTask(int taskId) {
            return drop(true, taskId);
        }

        public int[] getRefreshChannelIdList() {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            synchronized (mTasks) {
                for (Task t : mTasks)
                    if (t.channelId >= 0)
                        ids.add(t.channelId);
            }
            int[] a = new int[ids.size()];
            for (int i = 0; i < a.length; i++)
                a[i] = ids.get(i);
            return a;
        }

        public int getRefreshingChannelId() {
            synchronized (mTasks) {
                return mRunning != null && mTasks.contains(mRunning) ? mRunning.channelId : -1;
            }
        }

        public int startExportOPML(IROSECallback cb, final String filepath, final int[] channelIds) {
            return start(new Task(cb, -1) {
                int run() throws Exception {
                    OutputStream out = new FileOutputStream(filepath);
                    try {
                        XmlSerializer s = Xml.newSerializer();
                        s.setOutput(out, "UTF-8");
                        s.startDocument("UTF-8", null);
                        s.startTag(null, "opml").attribute(null, "version", "1.0");
                        s.startTag(null, "head").startTag(null, "title").text("Subscriptions").endTag(null, "title");
                        s.endTag(null, "head").startTag(null, "body");
                        for (int channelId : channelIds == null ? new int[0] : channelIds) {
                            Cursor c = db().rawQuery("SELECT name, url FROM channel WHERE _id = ?", args(channelId));
                            if (c.moveToFirst())
                                s.startTag(null, "outline").attribute(null, "text", nz(c.getString(0)))
                                        .attribute(null, "title", nz(c.getString(0))).attribute(null, "type", "rss")
                                        .attribute(null, "xmlUrl", nz(c.getString(1))).endTag(null, "outline");
                            c.close();
                        }
                        s.endTag(null, "body").endTag(null, "opml").endDocument();
                    } finally {
                        out.close();
                    }
                    return 0;
                }

                void report(int err) throws RemoteException {
                    if (cb != null)
                        cb.onOPMLResult(id, err);
                }
            });
        }

        public int startImportOPML(IROSECallback cb, final String filepath) {
            return start(new Task(cb, -1) {
                int run() throws Exception {
                    for (String[] outline : readOpml(filepath))
                        if (!subscribed(outline[1]))
                            insertChannel(outline[0], outline[1], "", 0);
                    return 0;
                }

                void report(int err) throws RemoteException {
                    if (cb != null)
                        cb.onOPMLResult(id, err);
                }
            });
        }

        // server is ignored in this stub: the search only matches the keyword, ignoring case, in
        // the name, category or url of the preinstalled catalogue, and nothing is reported until
        // the whole search is done.
        public int searchFeed(IROSECallback cb, final String keyword, int server) {
            return start(new Task(cb, -1) {
                final ArrayList<String[]> found = new ArrayList<String[]>();

                int run() {
                    Cursor c = db().rawQuery("SELECT name, url, category FROM preinstall WHERE instr(lower(name), lower(?)) > 0"
                            + " OR instr(lower(category), lower(?)) > 0 OR instr(lower(url), lower(?)) > 0 ORDER BY _id",
                            args(keyword, keyword, keyword));
                    while (c.moveToNext())
                        found.add(new String[] { c.getString(0), c.getString(1), nz(c.getString(2)) });
                    c.close();
                    return 0;
                }

                void report(int err) throws RemoteException {
                    if (cb == null)
                        return;
                    for (String[] f : found)
                        cb.onSearchRecvedOne(id, f[0], f[1], f[2]);
                    cb.onSearchRecvedResult(id, err);
                }
            });
        }

        public Bundle[] GetChannels(int code) {
            ArrayList<Bundle> list = new ArrayList<Bundle>();
            // Code 2 lists the preinstalled catalogue, with each row's own _id as its preinstall
            // id; any other code lists the subscribed channels.
            boolean catalogue = code == 2;
            Cursor c = db().rawQuery(catalogue ? "SELECT _id, name, url, category, img_path FROM preinstall ORDER BY _id"
                    : "SELECT _id, name, url, category, img_url, description, lastmodify, refreshing, preinstall_id"
                            + " FROM channel ORDER BY _id", null);
            while (c.moveToNext()) {
                Bundle b = new Bundle();
                b.putInt(RoseClientUtil.KEY_CH_ID, c.getInt(0));
                b.putString(RoseClientUtil.KEY_CH_TITLE, c.getString(1));
                b.putString(RoseClientUtil.KEY_CH_URL, c.getString(2));
                b.putString(RoseClientUtil.KEY_CH_CATEGORY, nz(c.getString(3)));
                b.putString(RoseClientUtil.KEY_CH_IMG_URL, nz(c.getString(4)));
                b.putString(RoseClientUtil.KEY_CH_DES, catalogue ? "" : c.getString(5));
                b.putLong(RoseClientUtil.KEY_CH_TIME, catalogue ? 0 : c.getLong(6));
                b.putInt(RoseClientUtil.KEY_CH_REFRESH, catalogue ? 0 : c.getInt(7));
                b.putInt(RoseClientUtil.KEY_CH_PREINSTALL, c.getInt(catalogue ? 0 : 8));
                list.add(b);
            }
            c.close();
            return list.toArray(new Bundle[list.size()]);
        }

        public boolean SetInfo(int code, int id, int value, String str) {
            ContentValues cv = new ContentValues();
            String table = "headline";
            switch (code) {
                case 31: cv.put("readstate", value); break;
                case 32: cv.put("lockstate", value); break;
                case 34: cv.put("predownload", value); break;
                case 33: table = "channel"; cv.put("name", str); break;
                case 36: table = "channel"; cv.put("refreshing", value); break;
                case 35: return mPrefs.edit().putInt("order", value).commit();
                default: return false;
            }
            return db().update(table, cv, "_id = ?", args(id)) > 0;
        }

        public void preInstall(String filepath) {
            try {
                for (String[] outline : readOpml(filepath))
                    insertPreinstallChannel(outline[0], outline[1], outline[2], "");
            } catch (Exception e) {
                // Errors reading the file are only logged in this stub, and the caller gets no
                // sign of them.
                Log.w(TAG, "preInstall " + filepath + ": " + e);
            }
        }

        public void insertPreinstallChannel(String name, String url, String category, String imgPath) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("url", url);
            cv.put("category", category);
            cv.put("img_path", imgPath);
            db().insert("preinstall", null, cv);
        }

        public boolean addPreinstallChannel(int preinstallId) {
            Cursor c = db().rawQuery("SELECT name, url, category, img_path FROM preinstall WHERE _id = ?", args(preinstallId));
            try {
                if (!c.moveToFirst() || subscribed(c.getString(1)))
                    return false;
                ContentValues cv = new ContentValues();
                cv.put("name", c.getString(0));
                cv.put("url", c.getString(1));
                cv.put("description", "");
                cv.put("category", nz(c.getString(2)));
                cv.put("img_url", nz(c.getString(3)));
                cv.put("preinstall_id", preinstallId);
                return db().insert("channel", null, cv) >= 0;
            } finally {
                c.close();
            }
        }

        public Bundle[] GetHeadlines(int channelId, int code, String str) {
            // Code 8 saves the keyword and maps the headlines whose title or description holds it
            // now; no code here adds headlines that are stored later.
            if (code == 8 && str != null) {
                SQLiteDatabase db = db();
                db.execSQL("INSERT OR IGNORE INTO keyword (name) VALUES (?)", new Object[] { str });
                db.execSQL("INSERT OR IGNORE INTO keywordmap (keyword, headline_id) SELECT ?, _id FROM headline"
                        + " WHERE instr(lower(headline_name), lower(?)) > 0 OR instr(lower(headline_description), lower(?)) > 0",
                        new Object[] { str, str, str });
            }
            ArrayList<String> a = new ArrayList<String>();
            String dir = order() == 1 ? " DESC" : " ASC";
            Cursor c = db().rawQuery("SELECT " + HEADLINE_COLUMNS + headlineFilter(channelId, code, str, a)
                    + " ORDER BY h.updatetime" + dir + ", h._id" + dir, a.toArray(new String[a.size()]));
            ArrayList<Bundle> list = new ArrayList<Bundle>();
            while (c.moveToNext()) {
                Bundle b = new Bundle();
                b.putInt(RoseClientUtil.KEY_H_ID, c.getInt(0));
                b.putInt(RoseClientUtil.KEY_H_CHID, c.getInt(1));
                b.putString(RoseClientUtil.KEY_H_TITLE, c.getString(2));
                b.putString(RoseClientUtil.KEY_H_SUM, c.getString(3));
                b.putString(RoseClientUtil.KEY_H_URL, c.getString(4));
                b.putString(RoseClientUtil.KEY_H_AUTHOR, c.getString(5));
                b.putLong(RoseClientUtil.KEY_H_TIME, c.getLong(6));
                b.putBoolean(RoseClientUtil.KEY_H_READMARK, c.getInt(7) == 1);
                b.putBoolean(RoseClientUtil.KEY_H_LOCK, c.getInt(8) == 1);
                b.putInt(RoseClientUtil.KEY_H_PREDOWNLOAD, c.getInt(9));
                b.putString(RoseClientUtil.KEY_H_IMG, c.getString(10));
                b.putString(RoseClientUtil.KEY_H_ENCLOSURE_URL, c.getString(11));
                b.putLong(RoseClientUtil.KEY_H_ENCLOSURE_LENGTH, c.getLong(12));
                b.putString(RoseClientUtil.KEY_H_ENCLOSURE_TYPE, c.getString(13));
                list.add(b);
            }
            c.close();
            return list.toArray(new Bundle[list.size()]);
        }

        public int GetInfo(int code, int id, String str) {
            if (code == 27)
                return order();
            if (code == 28) {
                String refreshing = first("SELECT refreshing FROM channel WHERE _id = ?", args(id));
                return refreshing == null ? 0 : Integer.parseInt(refreshing);
            }
            // Codes 22 to 26 count unread, locked, predownloaded, tagged or keyword headlines; any
            // other code counts every headline of channel id, or of all channels when id is
            // negative.
            int headlineCode = code == 22 ? 4 : code == 23 ? 2 : code == 24 ? 5 : code == 25 ? 6 : code == 26 ? 7 : 1;
            ArrayList<String> a = new ArrayList<String>();
            return Integer.parseInt(first("SELECT COUNT(*)" + headlineFilter(id, headlineCode, str, a),
                    a.toArray(new String[a.size()])));
        }

        public boolean DeleteChannel(int channelId) {
            SQLiteDatabase db = db();
            String[] a = args(channelId);
            db.delete("tagmap", "headline_id IN (SELECT _id FROM headline WHERE channel_id = ?)", a);
            db.delete("keywordmap", "headline_id IN (SELECT _id FROM headline WHERE channel_id = ?)", a);
            db.delete("headline", "channel_id = ?", a);
            return db.delete("channel", "_id = ?", a) > 0;
        }

        public boolean DeleteHeadline(int headlineId) {
            SQLiteDatabase db = db();
            String[] a = args(headlineId);
            db.delete("tagmap", "headline_id = ?", a);
            db.delete("keywordmap", "headline_id = ?", a);
            return db.delete("headline", "_id = ?", a) > 0;
        }

        public boolean AddTagMap(String tag, int headlineId) {
            if (tag == null || DatabaseUtils.queryNumEntries(db(), "headline", "_id = ?", args(headlineId)) == 0)
                return false;
            db().execSQL("INSERT OR IGNORE INTO tagmap (tag, headline_id) VALUES (?, ?)", new Object[] { tag, headlineId });
            return true;
        }

        public boolean DeleteTagMap(String tag, int headlineId) {
            return headlineId == -1 ? db().delete("tagmap", "tag = ?", args(tag)) > 0
                    : db().delete("tagmap", "tag = ? AND headline_id = ?", args(tag, headlineId)) > 0;
        }

        public boolean DeleteKeywordMap(String keyword, int headlineId) {
            if (headlineId != -1)
                return db().delete("keywordmap", "keyword = ? AND headline_id = ?", args(keyword, headlineId)) > 0;
            int maps = db().delete("keywordmap", "keyword = ?", args(keyword));
            return db().delete("keyword", "name = ?", args(keyword)) + maps > 0;
        }

        public String[] GetTagsOrKeywords(int code, int id) {
            // Code 12 lists the saved keywords; any other code lists the tags of headline id, or
            // every distinct tag when id is -1.
            Cursor c = code == 12 ? db().rawQuery("SELECT name FROM keyword ORDER BY name", null)
                    : id == -1 ? db().rawQuery("SELECT DISTINCT tag FROM tagmap ORDER BY tag", null)
                    : db().rawQuery("SELECT tag FROM tagmap WHERE headline_id = ? ORDER BY tag", args(id));
            String[] names = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++)
                names[i] = c.getString(0);
            c.close();
            return names;
        }
    };
}
