// Stand-in for the news service's database: channels, headlines, the preinstalled catalogue, tags and
// keywords. NewsService and HeadlineProvider each open their own helper on the same file.
package com.htc.newsservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NewsDatabase extends SQLiteOpenHelper {
    NewsDatabase(Context context) {
        super(context, "newsservice.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
                + " description TEXT, lastmodify INTEGER DEFAULT 0, refreshing INTEGER DEFAULT 0,"
                + " preinstall_id INTEGER DEFAULT 0, category TEXT DEFAULT '', img_url TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE headline (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                + " headline_name TEXT, headline_description TEXT, url TEXT, author TEXT, updatetime INTEGER,"
                + " readstate INTEGER DEFAULT 0, lockstate INTEGER DEFAULT 0, predownload INTEGER DEFAULT 0,"
                + " img_path TEXT DEFAULT '', enclosure_url TEXT, enclosure_length INTEGER DEFAULT 0,"
                + " enclosure_type TEXT)");
        db.execSQL("CREATE TABLE preinstall (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
                + " category TEXT, img_path TEXT)");
        db.execSQL("CREATE TABLE tagmap (tag TEXT, headline_id INTEGER, UNIQUE (tag, headline_id))");
        db.execSQL("CREATE TABLE keyword (name TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE keywordmap (keyword TEXT, headline_id INTEGER, UNIQUE (keyword, headline_id))");
    }

    /**
     * onUpgrade does nothing here and onCreate runs only when the file does not exist yet, so
     * changed CREATE statements reach only a new database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
