/*
 * Gives the rest of the client one static entry point to a bound remote news service and to that
 * service's headline content provider. Init or Init_For_Sync creates the single RSSUtil held in
 * mInstance, which binds through an intent with a fixed action and category. ROSEConnection then
 * stores the IROSE proxy in mService and registers the caller's callback with the service. Every
 * static method reads mInstance, so an Init method must run first. Service-backed methods forward
 * their arguments with a numeric operation code, and getAllHeadlines, getHeadlineByChannelID and
 * updateHeadlineReadState query the provider directly, cleaning text with removeHtmlStyle.
 */
package com.htc.roseclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.wrapper.IROSE;
import com.htc.wrapper.IROSECallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Each public method is static and works on the one instance in mInstance. The constructor runs
 * only from the two Init methods, and the per-instance fields exist so that the connection and
 * context can be reached again when unbinding.
 */
public class RSSUtil {
    private static String TAG = RSSUtil.class.getSimpleName();
    /**
     * Matches any run of one or more whitespace characters, including tabs, so a run collapses to
     * a single space.
     */
    private static final Pattern HTMLSpacePattern = Pattern.compile("\\s{1,}");
    /**
     * A tag here is '<', then characters that are neither '<' nor '>', then '>'. In "<a<b>>" only
     * "<b>" matches, leaving "<a>" for a later pass, which is the leftover-'<' cut in
     * removeHtmlStyle.
     */
    private static final Pattern HTMLTagPattern = Pattern.compile("\\<[^\\<\\>]*\\>");
    private static final Pattern HTMLEntityPattern = Pattern.compile("&(#[0-9]{2,5}|[a-zA-Z0-9]{2,});");
    /**
     * Null until the first Init. Any static method called before that throws NullPointerException
     * on reading mInstance, except the provider queries, which catch it inside their try block.
     */
    private static RSSUtil mInstance;
    /**
     * Static rather than per instance, so each new RSSUtil overwrites it. It is true only when the
     * latest bindService call returned true and no unbind has run since. Init reads it to decide
     * whether to bind again.
     */
    private static boolean LOCAL_SERVICE_BOUND;
    /**
     * First argument to GetChannels: code 1 is used by getChannels and code 2 by
     * getPreinstallChannels.
     */
    private static final int GET_CHANNEL_CODE_ING              = 1;
    private static final int GET_CHANNEL_CODE_PREINSTALL       = 2;

    /**
     * Second argument to GetHeadlines. The first argument is a channel id, -1 for all channels, or
     * 0 when a tag or keyword string is passed as the third argument.
     */
    private static final int GET_HEADLINE_CODE_CHANNEL         = 1;
    private static final int GET_HEADLINE_CODE_LOCKED          = 2;
    private static final int GET_HEADLINE_CODE_READ            = 3;
    private static final int GET_HEADLINE_CODE_UNREAD          = 4;
    private static final int GET_HEADLINE_CODE_PREDOWNLOAD     = 5;
    private static final int GET_HEADLINE_CODE_TAG             = 6;
    private static final int GET_HEADLINE_CODE_KEYWORD         = 7;
    private static final int GET_HEADLINE_CODE_KEYWORD_AND_UPDATE = 8;

    /**
     * First argument to GetTagsOrKeywords. The second is a headline id, -1, or 0, depending on the
     * caller.
     */
    private static final int GET_TAG_CODE                      = 11;
    private static final int GET_KEYWORD_CODE                  = 12;

    /**
     * First argument to GetInfo. Count codes take a channel id, or -1 for all channels, or 0
     * together with a tag or keyword string.
     */
    private static final int GET_INFO_CODE_HEADLINE_COUNT              = 21;
    private static final int GET_INFO_CODE_HEADLINE_COUNT_UNREAD       = 22;
    private static final int GET_INFO_CODE_HEADLINE_COUNT_LOCKED       = 23;
    private static final int GET_INFO_CODE_HEADLINE_COUNT_PREDOWNLOAD  = 24;
    private static final int GET_INFO_CODE_HEADLINE_COUNT_TAG          = 25;
    private static final int GET_INFO_CODE_HEADLINE_COUNT_KEYWORD      = 26;
    private static final int GET_INFO_CODE_HEADLINE_ORDER              = 27;
    private static final int GET_INFO_CODE_CHANNEL_REFRESH             = 28;

    /**
     * First argument to SetInfo, followed by an id, an int value and an optional string.
     */
    private static final int SET_INFO_CODE_HEADLINE_READ       = 31;
    private static final int SET_INFO_CODE_HEADLINE_LOCKED     = 32;
    private static final int SET_INFO_CODE_CHANNEL_NAME        = 33;
    private static final int SET_INFO_CODE_HEADLINE_PREDOWNLOAD = 34;
    private static final int SET_INFO_CODE_HEADLINE_ORDER      = 35;
    private static final int SET_INFO_CODE_CHANNEL_REFRESH     = 36;

    /**
     * Written only by ROSEConnection.onServiceConnected. It is null from construction until the
     * asynchronous bind completes, and neither onServiceDisconnected nor the unbind methods set it
     * back to null.
     */
    private IROSE mService;
    private Context mContext;
    /**
     * The callback handed to the service's Init once connected. It is fixed per instance, which is
     * why Init ignores a new callback when it keeps the old instance.
     */
    private IROSECallback mICB;
    /**
     * Kept so that unbindService receives the same ServiceConnection object that was passed to
     * bindService.
     */
    private ROSEConnection mConn;

    public static interface InitCallback
    {
        public void onInitCompleted(boolean result);
    }

    /**
     * A non-static inner class, so the fields it writes (mService) and reads (mICB) belong to the
     * RSSUtil that created it.
     */
    class ROSEConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(android.content.ComponentName name, IBinder service) {
            // IROSE.Stub.asInterface turns the raw binder into the IROSE interface that every
            // service-backed method calls.
            mService = IROSE.Stub.asInterface(service);
            try {
                Log.d(TAG, "In RoseConn, before call mService.Init");
                // Registration comes after mService is assigned. If Init throws RemoteException,
                // mService stays set and later calls still go to this proxy.
                mService.Init(mICB);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            Log.d(TAG, "on Disconnected");
        }
    }

    /**
     * BIND_AUTO_CREATE asks the system to create the service if it is not running. The intent
     * names no component, so it resolves by action and category.
     */
    public RSSUtil(final Context context, IROSECallback cb) {
        mService = null;
        mICB = cb;
        mContext = context;
        Intent intent = new Intent();
        intent.setAction("com.htc.wrapper.newsservice");
        intent.addCategory("NewsService");
        mConn = new ROSEConnection();

        // The bind is asynchronous. mService stays null until onServiceConnected runs, so a call
        // made right after Init sees no service yet. Every method that calls the service checks
        // for null first and then returns its default.
        boolean result = mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
        // bindService returning false leaves the flag false. The next Init with the same context
        // then builds a new instance instead of returning early.
        if(!result){
            LOCAL_SERVICE_BOUND = false;
            Log.d(TAG, "bindService fail");
        }
        else {
            LOCAL_SERVICE_BOUND = true;
            Log.d(TAG, "bindService succeed");
        }
    }

    /**
     * With the same context and a live binding this returns early and the new cb is ignored; after
     * a failed bind or loclUnbind it binds again. With any other context,
     * mInstance is replaced by a fresh binding; the earlier instance's connection is no longer
     * reachable from the static methods.
     */
    public static void Init(final Context context, IROSECallback cb) {
        if(mInstance != null){
            // Contexts are compared by reference, so an equal but distinct Context object counts
            // as a different context and causes a new binding.
            if(context == mInstance.mContext && LOCAL_SERVICE_BOUND) {
                Log.d(TAG, "The same context");
                return;
            }else
                Log.d(TAG, "The different context");
        }

        mInstance = new RSSUtil(context, cb);
    }

    public static void Init_For_Sync(final Context context, IROSECallback cb) {
        Log.d(TAG, "Init_For_Sync");

        // The flag is tested first on purpose. When it is false, the || is never reached and
        // mInstance is not read, which avoids a NullPointerException on the first call. When it is
        // true, a constructor has completed, so mInstance is set. Unlike Init, an existing unbound
        // instance with the same context is always replaced.
        if(LOCAL_SERVICE_BOUND && context == mInstance.mContext) {
            Log.d(TAG, "local service bound already, do nothing");
            return;
        }

        mInstance = new RSSUtil(context, cb);
    }

    /**
     * Releases only the local binding. The service is not told (compare Unbind), and mContext and
     * mService are left as they were, so the provider queries still work afterwards.
     */
    public static void loclUnbind() {
        if(LOCAL_SERVICE_BOUND){
            mInstance.mContext.unbindService(mInstance.mConn);
            LOCAL_SERVICE_BOUND = false;
        }
    }

    /**
     * The service, once connected, is told first, while this binding still holds it. Afterwards mContext is
     * cleared, so the next Init with any non-null context counts as a different context and binds
     * again.
     */
    public static void Unbind() {
        if(mInstance.mService != null) {
            try {
                // The service hears of the unbind through its own Unbind call, made while this
                // binding is still held.
                mInstance.mService.Unbind();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if(LOCAL_SERVICE_BOUND){
            mInstance.mContext.unbindService(mInstance.mConn);
            mInstance.mContext = null;
            LOCAL_SERVICE_BOUND = false;
        }
    }

    /**
     * The value comes straight from the service. It is -1 both when the service is not connected
     * yet and when the remote call fails, so the caller cannot tell those cases apart.
     */
    public static int AddChannel(IROSECallback cb, String url) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.AddChannel(cb, url);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * false covers not connected, a failed remote call, and a false reply from the service.
     */
    public static boolean AddChannelInternal(String channel_name,String channel_url,String channel_description) {
        boolean ret = false;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.AddChannelInternal(channel_name,channel_url,channel_description);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * cb is passed per call, separately from the callback registered at Init. The default is -1.
     */
    public static int RefreshChannel(IROSECallback cb, int channel_id) {
        int result = -1;
        if(mInstance.mService != null) {
            try {
                result = mInstance.mService.RefreshChannel(cb, channel_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean stopRefreshChannel(int channel_id) {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.stopRefreshChannel(channel_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when the service is unavailable. Callers must test for
     * null before reading the length.
     */
    public static int[] getRefreshChannelIdList() {
        int[] ids = null;
        if(mInstance.mService != null) {
            try {
                ids =  mInstance.mService.getRefreshChannelIdList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    /**
     * The value is -1 when the service is not connected or the call fails.
     */
    public static int getRefreshingChannelId() {
        int id = -1;
        if(mInstance.mService != null) {
            try {
                id =  mInstance.mService.getRefreshingChannelId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Forwards to the service's startExportOPML. The result is -1 if the service is absent or the
     * call fails.
     */
    public static int StartExportOPML(IROSECallback cb, String filepath, int[] channel_id) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.startExportOPML(cb, filepath, channel_id);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Forwards to the service's startImportOPML with the given file path. The result is -1 on no
     * service or failure.
     */
    public static int StartImport(IROSECallback cb, String filepath) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.startImportOPML(cb, filepath);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * keyword and server are forwarded unchanged, and results arrive through cb. The default is
     * -1.
     */
    public static int SearchFeed(IROSECallback cb, String keyword, int server) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.searchFeed(cb, keyword, server);
            }catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The conversion by RoseClientUtil.BundleToChannel runs inside the try, but only
     * RemoteException is caught, so a runtime exception from the conversion reaches the caller.
     * The result is null when not connected.
     */
    public static ArrayList<Channel> getChannels()
    {
        ArrayList<Channel> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetChannels(GET_CHANNEL_CODE_ING);
                list = RoseClientUtil.BundleToChannel(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same path as getChannels but with channel code 2.
     */
    public static ArrayList<Channel> getPreinstallChannels()
    {
        ArrayList<Channel> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetChannels(GET_CHANNEL_CODE_PREINSTALL);
                list = RoseClientUtil.BundleToChannel(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * refreshState travels as SetInfo's int value with no string. The result is false when not
     * connected.
     */
    public static boolean setChannelRefreshing(int channel_id, int refreshState)
    {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.SetInfo(SET_INFO_CODE_CHANNEL_REFRESH, channel_id, refreshState, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns nothing, and failures are only logged, so callers get no signal that the call was
     * skipped or failed.
     */
    public static void preinstall(String filepath)
    {
        if(mInstance.mService != null) {
            try {
                mInstance.mService.preInstall(filepath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void insertPreinstallChannel(String name, String url, String category, String img_path)
    {
        if(mInstance.mService != null) {
            try {
                mInstance.mService.insertPreinstallChannel(name, url, category, img_path);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * preinstall_id is forwarded to the service's addPreinstallChannel. The result is false on no
     * service or failure.
     */
    public static boolean addChannelFromPreinstall(int preinstall_id)
    {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.addPreinstallChannel(preinstall_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the provider directly and needs no connected service, only mInstance.mContext. Any
     * exception, including a NullPointerException from a cleared context after Unbind or from a
     * null cursor, is caught, so the result is never null. The list may be empty, or partial if a
     * row fails midway.
     */
    public static ArrayList<Headline> getAllHeadlines(){
        ArrayList<Headline> allHeadlines = new ArrayList<Headline>();
        Uri HEADLINE_URI = Uri.parse("content://com.rosedata.provider.AndroidRSSReader.database/headline");
        Cursor cursor = null;
        // Column order here fixes the indexes read below: img_path 0, predownload 1, _id 2,
        // channel_id 3, author 4, headline_name 5, headline_description 6, updatetime 7, lockstate
        // 8, readstate 9.
        String[] Headline_Projection = new String[]{"img_path", "predownload", "_id", "channel_id", "author",
                "headline_name", "headline_description", "updatetime", "lockstate", "readstate" };
        try {
            cursor = mInstance.mContext.getContentResolver().query(HEADLINE_URI, Headline_Projection, null,
            null, null);
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and an empty list is returned.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int _id = cursor.getInt(2);
                int channelId = cursor.getInt(3);
                Headline item = new Headline();
                item.setImg(cursor.getString(0));
                item.setPredownload(cursor.getInt(1));
                item.setId(_id);
                item.setChannelId(channelId);
                item.setAuthor(cursor.getString(4));
                // Title and description go through removeHtmlStyle, so a null column becomes "".
                item.setTitle(removeHtmlStyle(cursor.getString(5)));
                item.setDescription(removeHtmlStyle(cursor.getString(6)));
                item.setUpdateTime(cursor.getLong(7));
                // Only the value 1 counts as locked. For example, 0 or 2 gives false. readstate
                // below follows the same rule.
                boolean locked = cursor.getInt(8) == 1;
                item.setLocked(locked);
                boolean read = cursor.getInt(9) == 1;
                item.setReadMark(read);
                allHeadlines.add(item);
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return allHeadlines;
    }

    /**
     * Unlike getAllHeadlines, this service-backed variant returns null rather than an empty list
     * when the service is not connected.
     */
    public static ArrayList<Headline> getAllHeadlinesLocked() {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(-1, GET_HEADLINE_CODE_LOCKED, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Headline> getAllHeadlinesRead() {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(-1, GET_HEADLINE_CODE_READ, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Headline> getAllHeadlinesPredownloaded() {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(-1, GET_HEADLINE_CODE_PREDOWNLOAD, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Headline> getAllHeadlinesUnRead() {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(-1, GET_HEADLINE_CODE_UNREAD, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same projection and row mapping as getAllHeadlines, filtered by a selection string built
     * from the int channel_id with no selection arguments. For example, 12 gives "channel_id =
     * 12".
     */
    public static ArrayList<Headline> getHeadlineByChannelID(int channel_id){
        ArrayList<Headline> list = new ArrayList<Headline>();
        Uri headlineUri = Uri.parse("content://com.rosedata.provider.AndroidRSSReader.database/headline");
        Cursor cursor = null;
        String[] headlineProjection = new String[]{"img_path", "predownload", "_id", "channel_id", 
                "author", "headline_name", "headline_description", "updatetime", "lockstate",
                "readstate" };
        try {
            cursor = mInstance.mContext.getContentResolver().query(headlineUri, headlineProjection, "channel_id = " + channel_id, 
                null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int _id = cursor.getInt(2);
                int channelId = cursor.getInt(3);
                Headline item = new Headline();
                item.setImg(cursor.getString(0));
                item.setPredownload(cursor.getInt(1));
                item.setId(_id);
                item.setChannelId(channelId);
                item.setAuthor(cursor.getString(4));
                item.setTitle(removeHtmlStyle(cursor.getString(5)));
                item.setDescription(removeHtmlStyle(cursor.getString(6)));
                item.setUpdateTime(cursor.getLong(7));
                boolean locked = cursor.getInt(8) == 1;
                item.setLocked(locked);
                boolean read = cursor.getInt(9) == 1;
                item.setReadMark(read);
                list.add(item);
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Passes the caller's channel_id where the all-channels variants pass -1. The result is null
     * when not connected.
     */
    public static ArrayList<Headline> getLockedHeadlineByChannelID(int channel_id) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(channel_id, GET_HEADLINE_CODE_LOCKED, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Headline> getPredownloadedHeadlineByChannelID(int channel_id) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(channel_id, GET_HEADLINE_CODE_PREDOWNLOAD, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Headline> getReadHeadlineByChannelID(int channel_id) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(channel_id, GET_HEADLINE_CODE_READ, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<Headline> getUnreadHeadlineByChannelID(int channel_id) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(channel_id, GET_HEADLINE_CODE_UNREAD, null);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * The tag name travels as the string argument with channel id 0.
     */
    public static ArrayList<Headline> getHeadlineByTag(String tag_name) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(0, GET_HEADLINE_CODE_TAG, tag_name);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Uses headline code 7. applyOneKeyword below sends the same arguments with code 8.
     */
    public static ArrayList<Headline> getHeadlineByKeyword(String keyword) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(0, GET_HEADLINE_CODE_KEYWORD, keyword);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Differs from getHeadlineByKeyword only in the headline code it sends.
     */
    public static ArrayList<Headline> applyOneKeyword(String keyword) {
        ArrayList<Headline> list = null;
        Bundle[] b = null;
        if(mInstance.mService != null) {
            try {
                b = mInstance.mService.GetHeadlines(0, GET_HEADLINE_CODE_KEYWORD_AND_UPDATE, keyword);
                list = RoseClientUtil.BundleToHeadline(b);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Same code as getHeadlineCount, with -1 in place of a channel id. -1 is also the
     * not-connected result.
     */
    public static int getAllHeadlinesCount(){
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT, -1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The default here is 0, not -1 as in the count getters, so a missing service reads the same
     * as a 0 reply.
     */
    public static int getChannelRefreshing(int channel_id) {
        int ret = 0;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_CHANNEL_REFRESH, channel_id, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getHeadlineCount(int channel_id) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT, channel_id, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getAllUnreadHeadlineCount(){
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_UNREAD, -1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getUnreadHeadlineCount(int channel_id) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_UNREAD, channel_id, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getAllLockedHeadlineCount(){
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_LOCKED, -1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getLockedHeadlineCount(int channel_id){
       int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_LOCKED, channel_id, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getAllPredownloadedHeadlineCount(){
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_PREDOWNLOAD, -1, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getPredownloadedHeadlineCount(int channel_id) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_PREDOWNLOAD, channel_id, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Tag counts send channel id 0 and the tag name as the string.
     */
    public static int getTagHeadlineCount(String tag_name){
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_TAG, 0, tag_name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getKeywordHeadlineCount(String keyword) {
        int ret = -1;
        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_COUNT_KEYWORD, 0, keyword);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * true and false become 1 and 0, matching the readstate == 1 test used when headlines are read
     * from the provider.
     */
    public static boolean setHeadlineRead(int headline_id, boolean read) {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                int readCode = (read)? 1 : 0;
                result =  mInstance.mService.SetInfo(SET_INFO_CODE_HEADLINE_READ, headline_id, readCode, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Maps locked to 1 and unlocked to 0, the same encoding the provider reads treat as lockstate.
     */
    public static boolean setHeadlineLock(int headline_id, boolean locked) {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                int lockCode = (locked)? 1 : 0;
                result =  mInstance.mService.SetInfo(SET_INFO_CODE_HEADLINE_LOCKED, headline_id, lockCode, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The int is passed through unchanged, unlike the read and lock setters, which map a boolean.
     */
    public static boolean setHeadlinePredownload(int headline_id, int predownloaded) {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.SetInfo(SET_INFO_CODE_HEADLINE_PREDOWNLOAD, headline_id, predownloaded, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The name travels as the string argument, and the int value is fixed at 0.
     */
    public static boolean setChannelName(int channel_id, String channel_name){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.SetInfo(SET_INFO_CODE_CHANNEL_NAME, channel_id, 0, channel_name);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean DeleteChannel(int channel_id){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.DeleteChannel(channel_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean DeleteHeadline(int headline_id){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.DeleteHeadline(headline_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    public static boolean AddTagMap(String tagname, int headline_id){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.AddTagMap(tagname, headline_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean DeleteTagMap(String tagname, int headline_id){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.DeleteTagMap(tagname, headline_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses the same service call as DeleteTagMap. Only the headline id -1 separates this from
     * removing one headline's tag.
     */
    public static boolean DeleteTag(String tagname){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.DeleteTagMap(tagname, -1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean DeleteKeywordMap(String keyword, int headline_id){
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.DeleteKeywordMap(keyword, headline_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Like DeleteTag, this reuses the per-headline call with -1 as the headline id.
     */
    public static boolean DeleteKeyword(String keyword) {
        boolean result = false;
        if(mInstance.mService != null) {
            try {
                result =  mInstance.mService.DeleteKeywordMap(keyword, -1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when not connected, and whatever array the service returns otherwise.
     */
    public static String[] GetAllTag() {
        String[] tags = null;
        if(mInstance.mService != null) {
            try {
                tags = mInstance.mService.GetTagsOrKeywords(GET_TAG_CODE, -1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    public static String[] GetTagByHeadlineID(int headline_id) {
        String[] tags = null;
        if(mInstance.mService != null) {
            try {
                tags = mInstance.mService.GetTagsOrKeywords(GET_TAG_CODE, headline_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return tags;    
    }

    /**
     * Passes 0 as the id where the tag lookups pass -1 or a headline id.
     */
    public static String[] GetAllKeyword() {
        String[] tags = null;
        if(mInstance.mService != null) {
            try {
                tags = mInstance.mService.GetTagsOrKeywords(GET_KEYWORD_CODE, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return tags;    
    }

    /**
     * The boolean is sent as 1 or 0, and the service's boolean reply is discarded.
     */
    public static void setNewFirst(boolean newfirst)
    {
        if(mInstance.mService != null) {
            try {
                mInstance.mService.SetInfo(SET_INFO_CODE_HEADLINE_ORDER, 0, ((newfirst)? 1 : 0), null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to true when not connected or on failure. Otherwise only a reply of exactly 1 gives
     * true; for example, 0 or -1 gives false.
     */
    public static boolean isNewFirst()
    {
        boolean newfirst = true;
        if(mInstance.mService != null) {
            try {
                int result = mInstance.mService.GetInfo(GET_INFO_CODE_HEADLINE_ORDER, 0, null);
                newfirst = result == 1;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return newfirst;
    }

    public static boolean cancelTask(int taskID) {
        boolean ret = false;

        if(mInstance.mService != null) {
            try {
                ret = mInstance.mService.cancelTask(taskID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns a new sorted list and leaves the input list's order unchanged; the Headline objects
     * are shared between both lists. Arrays.sort on objects is stable, so headlines that compare
     * equal keep their input order. An empty list gives an empty result, and a null list throws.
     */
    public static ArrayList<Headline> setHeadlineOrder(ArrayList<Headline> headlines, boolean newestFirst)
    {
        final Headline[] array = new Headline[headlines.size()];
        ArrayList<Headline> result = new ArrayList<Headline>();
        int i = 0;
        for(Headline h : headlines)
            array[i++] = h;
        Comparator<Headline> comp;
        // The newestFirst branch swaps the arguments to Headline.compare, giving the reverse of
        // the false branch's order.
        if(!newestFirst)
            comp = new Comparator<Headline>() {
                public int compare(Headline o1, Headline o2) {
                    return o1.compare(o2);
                }
                public boolean equals(Object o) {
                    return o instanceof Comparator;
                }
            };
        else
            comp = new Comparator<Headline>() {
                public int compare(Headline o1, Headline o2) {
                    return o2.compare(o1);
                }
                public boolean equals(Object o) {
                    return o instanceof Comparator;
                }
            };

        Arrays.sort(array, comp);
        for(Headline h : array)
            result.add(h);

        return result;
    }

    /**
     * Refreshes only the read marks of headline objects already in memory, using the provider's
     * current readstate per _id.
     */
    public static void updateHeadlineReadState(ArrayList<Headline> hls, int channel_id) {
        Cursor cursor = null;
        HashMap<Integer,Integer> data = new HashMap<Integer,Integer>();
        Uri HEADLINE_URI = Uri.parse("content://com.rosedata.provider.AndroidRSSReader.database/headline");
        int id;
        int readstate;
        String[] mProjection = new String[]{"_id", "readstate"};

        // An empty or null list returns before any query is made.
        if(hls == null || hls.size() <= 0)
            return;

        // a negative channel id selects headlines of all channels
        String selectionStr = (channel_id < 0)? null : "channel_id = " + channel_id;
        try {
            // If the query or the loop throws, the map stays empty or partial, and the matching
            // step below then leaves those headlines unchanged.
            cursor = mInstance.mContext.getContentResolver().query(HEADLINE_URI, mProjection, selectionStr, null, null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                id = cursor.getInt(0);
                readstate = cursor.getInt(1);
                // _id is the map key, so a repeated id keeps the last row's readstate.
                data.put(id,readstate);
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Headlines whose id was not returned keep their old mark. For example, with data {5: 1,
        // 7: 0}, ids 5, 7 and 9 become read, unread and unchanged.
        for(Headline hl : hls) {
            Integer readstate_Integer = data.get(hl.getId());
            if(readstate_Integer != null){
                hl.setReadMark(readstate_Integer == 1);
            }
        }
    }

    /**
     * Null becomes "". Steps in order: line breaks become spaces, each whitespace run becomes one
     * space, tags without nested brackets are removed, entities are removed (not decoded), then
     * the literal "&$" is removed. Example: "a\n<b>bold</b>&amp; x <img" gives "a bold x".
     */
    private static String removeHtmlStyle(String text)
    {
        if(text == null) return "";
        String text_rt = text.replace('\n', ' ').replace('\r', ' ');
        // Runs after the line breaks are replaced, so "a\r\n\tb" collapses to "a b".
        text_rt = HTMLSpacePattern.matcher(text_rt).replaceAll(" ");
        text_rt = HTMLTagPattern.matcher(text_rt).replaceAll("");
        // Entities are deleted outright, so "&lt;" never yields a '<' for the cut below. Numeric
        // forms need 2 to 5 digits and named forms at least 2 characters, so "&#9;" and "&a;"
        // stay.
        text_rt = HTMLEntityPattern.matcher(text_rt).replaceAll("").replace("&$", "");
        // drop everything from a leftover unclosed tag onwards
        int first = text_rt.indexOf('<');
        // For example, "abc <img src" becomes "abc ", and the trim below then gives "abc". A '<'
        // at index 0 leaves nothing.
        if(first > 0) text_rt = text_rt.substring(0, first);
        else if(first == 0) text_rt = "";
        // Also removes the space left where a leading tag stood. For example, "<p> hi" becomes "
        // hi" after tag removal and "hi" here.
        text_rt = text_rt.trim();
        return text_rt;
    }
}
