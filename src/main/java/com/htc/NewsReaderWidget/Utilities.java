/*
 * Reads and writes the news reader's key/value settings through a content provider whose rows pair
 * a "_name" column with a "_value" column, and checks whether a package is installed.
 * getSettingValue first seeds default rows when the settings table is empty and then looks up one
 * key, so reading any setting can populate the table. updateSetting calls only update, matching
 * rows by name, and does not insert. setDefaultSettings reuses one static ContentValues, clearing
 * it after each insert.
 */
package com.htc.NewsReaderWidget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

public class Utilities {
	public static final String TIME_FORMAT = "time_format";
	public static final String LAST_UPDATE_TIME = "last_update_time";
	public static final String IS_WIDGET_MODE = "widget_mode";
	public static final String STORAGE_FOR_PODCAST = "storage";
	public static final String IS_SYNC_WIDGET = "is_sync_widget";
	public static final String UPDATE_WHEN_ROAMING = "roam_checkbox";
	public static final String UPDATE_INTERVAL = "interval";
	public static final String DISPLAY_READED_ON_WIDGET = "widget_checkbox";
	public static final String TEXT_FONT_SIZE = "font_size";
	public static final String IS_GET_PREINSTALL = "is_get_preinstall";
	public static final String LAST_DISPLAY_MODE = "last_display_mode";
	public static final String DISPLAY_MODE = "display_mode";
	public static final String COME_FROM = "come_from";

	public static final String SERVER = "server";

	public static final String HEADLINE_EXPAND_MARK = "headline_expand_mark";
	public static final String SORT_ORDER = "sort_order";

	private static final String LOG_TAG = "NewsWidget-Utilities";

	/**
	 * Settings table address; every query, update and insert in this class targets it.
	 */
	private static final Uri NEWSREADER_URI = Uri
			.parse("content://com.htc.newsreader/settings");
	/**
	 * Scratch object filled by setDefaultSettings, emptied after each insert so each row starts
	 * with no leftover values.
	 */
	private static ContentValues contentValues = null;

	protected static boolean utilInit = true;
	protected static int widgetCount = 0;

	public static final String LEAVE_APP_NOW = "leave_app_now";
	public static final String REFRESH_STATUS = "refresh_status";
	public static final String HAS_REFRESHED = "has_refreshed";
	public static final String NO_REFRESH = "no_refresh";
	public static final String REFRESHING = "refreshing";
	public static final String List_Changed = "list_changed";

	protected static String getSettingValue(Context context, String key) {
		// Returned unchanged when the key has no row or either query throws.
		String value = "0";
		Cursor cur = null ;
		try {
			// This first pass queries the whole table only to count rows; an empty table triggers
			// seeding, so the later lookup finds defaults, e.g. a first read of UPDATE_INTERVAL
			// returns "240".
			cur = context.getContentResolver().query(NEWSREADER_URI, null, null, null, null);
			if (cur.getCount() == 0) {
				setDefaultSettings(context.getContentResolver());
			}
		} catch (Exception e) {
			// Any failure, including a null cursor making getCount throw, is swallowed, and the
			// key lookup below still runs.
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
				}
		}
		try {
			// Selects the rows whose _name equals the requested key.
			cur = context.getContentResolver().query(NEWSREADER_URI, null, "_name =?", new String[] { key }, null);
			cur.moveToFirst();
			// No match returns "0"; the finally block still closes the cursor before the return
			// completes.
			if (cur.getCount() == 0) {
				return value;
			} else {
				// If several rows share the name, only the first row's value is used.
				value = cur.getString(cur.getColumnIndex("_value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
				}
		}
		return value;
	}

	protected static void updateSetting(Context mContext, String column,
			String value) {
		// Writing _name again leaves it unchanged, since the selection already requires the same
		// name.
		ContentValues cv = new ContentValues();
		cv.put("_name", column);
		cv.put("_value", value);
		// Only SQLiteFullException is caught here; other exceptions from the update reach the
		// caller.
		try {
			mContext.getContentResolver().update(NEWSREADER_URI, cv,
					"_name=?", new String[] { column });
		} catch (SQLiteFullException e) {
			e.printStackTrace();
		}
	}

	protected static boolean isPackageAvailable(Context context,
			String packageName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			// Flags of 0 request basic package info; only whether the call throws matters, and
			// NameNotFoundException means the package is not installed.
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(LOG_TAG, packageName + " Not Found");
		}
		return false;
	}

	private static void setDefaultSettings(ContentResolver contentResolver) {
		Log.d(LOG_TAG, "begin set settings");
		// Inserts fifteen default rows one by one with no transaction and no check of insert
		// results; if one insert throws, the rows already written make the table non-empty, so
		// later reads will not reseed the rest.
		contentValues = new ContentValues();

		contentValues.put("_name", UPDATE_INTERVAL);
		contentValues.put("_value", "240");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();

		
		
		contentValues.put("_name", DISPLAY_READED_ON_WIDGET);
		contentValues.put("_value", "true");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();

		contentValues.put("_name", STORAGE_FOR_PODCAST);
		contentValues.put("_value", "50");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();

		contentValues.put("_name", LAST_UPDATE_TIME);
		// The seeded last update time is the current time in milliseconds since the epoch.
		String time = String
		.valueOf(Calendar.getInstance().getTimeInMillis());
		contentValues.put("_value", time);
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();

		contentValues.put("_name", IS_GET_PREINSTALL);
		contentValues.put("_value", "false");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		
		contentValues.put("_name", IS_SYNC_WIDGET);
		contentValues.put("_value", "true");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", SERVER);
		contentValues.put("_value", "0");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", TEXT_FONT_SIZE);
		contentValues.put("_value", "18");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", SORT_ORDER);
		contentValues.put("_value", "new");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		Log.d(LOG_TAG, "end set settings");
		
		contentValues.put("_name", DISPLAY_MODE);
		contentValues.put("_value", "G_NO_CONTENT");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", HEADLINE_EXPAND_MARK);
		contentValues.put("_value", "SHOW"); // default show
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", COME_FROM);
		contentValues.put("_value", "all");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", REFRESH_STATUS);
		// Refresh status starts at NO_REFRESH, one of the three status values declared above
		// alongside HAS_REFRESHED and REFRESHING.
		contentValues.put("_value", NO_REFRESH);
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", IS_WIDGET_MODE);
		contentValues.put("_value", "false");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
		contentValues.put("_name", LEAVE_APP_NOW);
		contentValues.put("_value", "false");
		contentResolver.insert(NEWSREADER_URI, contentValues);
		contentValues.clear();
	}

}
