/*
 * Persists push notifications in a private SQLite database through one process-wide helper. A
 * caller gets it with getInstance, calls open to obtain the writable database, then savePushData
 * for each push, and close to release it. savePushData writes through the db field, so it needs
 * open to have been called first. Each push becomes one row whose columns mirror the
 * PushNotificationData getters.
 */
package com.galtato.library.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps every received push as a row of the table "pushes" in its own database.
 */
class PushDataStore extends SQLiteOpenHelper {

    /**
     * Shared by every caller; built from the application context so the helper does not keep an
     * Activity alive.
     */
    private static PushDataStore instance;

    private SQLiteDatabase db;

    private PushDataStore(Context context) {
        // File name and schema version 1; raising the version would send existing databases
        // through onUpgrade.
        super(context, "galtato_pushes.db", null, 1);
    }

    static synchronized PushDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new PushDataStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; every push field is TEXT except the
        // three icon columns, and _id numbers rows in insertion order.
        db.execSQL("CREATE TABLE pushes (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, code TEXT, title TEXT,"
                + " msg TEXT, data TEXT, portion TEXT, orientation TEXT, speed TEXT, no_dialog TEXT, sound TEXT,"
                + " badge TEXT, content_available TEXT, category TEXT, btn1_title TEXT, btn2_title TEXT,"
                + " btn3_title TEXT, icon1 INTEGER, icon2 INTEGER, icon3 INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void open() {
        db = getWritableDatabase();
    }

    void savePushData(PushNotificationData data) {
        ContentValues values = new ContentValues();
        values.put("msg_id", data.getMsgId());
        values.put("code", data.getCode());
        values.put("title", data.getTitle());
        values.put("msg", data.getMsg());
        values.put("data", data.getData());
        values.put("portion", data.getPortion());
        values.put("orientation", data.getOrientation());
        values.put("speed", data.getSpeed());
        values.put("no_dialog", data.getNoDialog());
        values.put("sound", data.getSound());
        values.put("badge", data.getBadge());
        values.put("content_available", data.getContentAvailable());
        values.put("category", data.getCategory());
        values.put("btn1_title", data.getBtn1Title());
        values.put("btn2_title", data.getBtn2Title());
        values.put("btn3_title", data.getBtn3Title());
        values.put("icon1", data.getIcon1());
        values.put("icon2", data.getIcon2());
        values.put("icon3", data.getIcon3());
        // SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing.
        db.insert("pushes", null, values);
    }

    @Override
    public synchronized void close() {
        // db is nulled after the helper closes, so another open call is needed before savePushData
        // can write again.
        super.close();
        db = null;
    }
}
