package com.veldaren.rocketl.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xdev.messenger.plus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The search and browsing history: one row per visited url with its title and the time of the
 * last visit. Used from worker threads, so its methods are synchronized.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "history.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_HISTORY = "history";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TIME_VISITED = "time";
    /** The most items findItemsContaining returns. */
    private static final int MAX_FOUND = 5;

    private static HistoryDatabase instance;

    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private HistoryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (id INTEGER PRIMARY KEY, " + KEY_URL
                + " TEXT UNIQUE, " + KEY_TITLE + " TEXT, " + KEY_TIME_VISITED + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
        onCreate(db);
    }

    /** Records a visit: a known url gets the new title and time, a new one is added. */
    public synchronized void visitHistoryItem(String url, String title) {
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, title == null ? "" : title);
        values.put(KEY_TIME_VISITED, System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(TABLE_HISTORY, values, KEY_URL + " = ?", new String[]{url}) == 0) {
            values.put(KEY_URL, url);
            db.insert(TABLE_HISTORY, null, values);
        }
    }

    /** The items whose url or title contains {@code search}, newest first, a few at most. */
    public synchronized List<HistoryItem> findItemsContaining(String search) {
        List<HistoryItem> items = new ArrayList<>();
        if (search == null) {
            return items;
        }
        String like = "%" + search + "%";
        Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, new String[]{KEY_URL, KEY_TITLE},
                KEY_TITLE + " LIKE ? OR " + KEY_URL + " LIKE ?", new String[]{like, like},
                null, null, KEY_TIME_VISITED + " DESC, id DESC", String.valueOf(MAX_FOUND));
        try {
            while (cursor.moveToNext()) {
                items.add(new HistoryItem(cursor.getString(0), cursor.getString(1), R.drawable.ic_history));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
