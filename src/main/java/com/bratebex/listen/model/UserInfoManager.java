/*
 * Stores on-demand audio items in a local SQLite database with two tables of identical columns,
 * one row per item id, and turns rows back into AudibleOnDemandItem objects with cast metadata
 * attached. getUserInfoManager creates one shared instance and opens the writable database once,
 * keeping it in the db field. Each read and write method then uses that field and takes the target
 * table name as its listName argument. Writes replace any row with the same id and stamp it with
 * the current time, and list reads return the newest rows first. Most methods log and swallow
 * exceptions, returning false, null or an empty list instead.
 */
package com.bratebex.listen.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoManager extends SQLiteOpenHelper {

    // Class variables
    private static UserInfoManager instance = null;

    // Database Version
    private static final int DATABASE_VERSION_1_0 = 3;
    /**
     * Earlier schema versions; onUpgrade tests the literals 3 and 4 rather than these constants,
     * so keep them in step by hand.
     */
    private static final int DATABASE_VERSION_1_1 = 4;
    private static final int DATABASE_VERSION_1_2 = 5;

    // Database name
    private static final String DATABASE_NAME = "bauer";

    // Table names
    public static final String TABLE_LISTEN_LATER = "listen_later";
    /**
     * The two table names, passed by callers as listName to every read and write method.
     */
    public static final String TABLE_CONTINUE_LISTENING = "continue_listening";

    // Table Columns names
    public static final String KEY_AUDIBLE_ID = "audible_id";
    /**
     * Columns are created in this declaration order, and populateAudible reads them by position 0
     * to 20, so a new column has to be appended at the end of both CREATE statements and of the
     * cursor mapping.
     */
    public static final String KEY_AUDIBLE_TITLE = "audible_title";
    public static final String KEY_AUDIBLE_DESCRIPTION = "audible_description";
    public static final String KEY_AUDIBLE_HQ_URL = "audible_hq_url";
    public static final String KEY_AUDIBLE_LQ_URL = "audible_lq_url";
    public static final String KEY_AUDIBLE_IMAGE_URL = "audible_image_url";
    public static final String KEY_AUDIBLE_MIME_TYPE = "audible_mime_type";
    public static final String KEY_AUDIBLE_EXPIRY = "audible_expiry";
    public static final String KEY_AUDIBLE_PUBLISHED_AT = "audible_published_at";
    public static final String KEY_AUDIBLE_DURATION = "audible_duration";
    public static final String KEY_AUDIBLE_TYPE = "audible_type";
    public static final String KEY_AUDIBLE_TYPE_ID = "audible_type_id";
    public static final String KEY_AUDIBLE_SMART_LINK = "audible_smart_link";
    public static final String KEY_AUDIBLE_SEASON = "audible_season";
    public static final String KEY_AUDIBLE_EPISODE = "audible_episode";
    public static final String KEY_AUDIBLE_ORDER = "audible_order";
    public static final String KEY_AUDIBLE_SHOW = "audible_show";
    public static final String KEY_AUDIBLE_HANDLE = "audible_handle";
    public static final String KEY_AUDIBLE_STATION_CODE = "audible_station_code";

    /**
     * Milliseconds since the epoch at the time of the last addAudible for that id; it drives the
     * newest-first ordering in getAudibles.
     */
    public static final String KEY_TIMESTAMP = "timestamp";
    /**
     * Last column in every schema: version 3 databases gain it through ALTER TABLE, which appends
     * it, so it sits at position 20 there too.
     */
    public static final String KEY_AUDIBLE_WIDE_IMAGE_URL = "audible_wide_image_url";

    /**
     * Open database used by all queries; null before openDb succeeds and after closeDb.
     */
    private SQLiteDatabase db;

    /**
     * Synchronized so that concurrent first calls build and open only one instance; the context
     * passed on any later call is ignored.
     */
    public static synchronized UserInfoManager getUserInfoManager(final Context context) {
        Log.d("ListeningManager", "getUserInfoManager()");
        if (instance == null) {
            instance = new UserInfoManager(context);
            instance.openDb();
        }

        return instance;
    }

    public UserInfoManager(final Context context) {
        // Passing version 5 makes the helper call onCreate for a new database file or onUpgrade
        // when the stored version is lower.
        super(context, DATABASE_NAME, null, DATABASE_VERSION_1_2);
        Log.d("ListeningManager", "UserInfoManager()");
    }

    /**
     * Opens the database only if it is not already open; if opening throws, the error is logged
     * and db stays null.
     */
    public void openDb() {
        if (db == null) {
            Log.d("ListeningManager", "openDb()");

            try {
                // The first call on a device runs onCreate or onUpgrade before returning.
                db = getWritableDatabase();
            } catch (Exception e) {
                Log.e("ListeningManager", "Exception: " + e.getMessage());
                e.printStackTrace();
            }

            Log.d("ListeningManager", "db: " + db);
        }
    }

    /**
     * Resetting db to null lets a later openDb reopen the database.
     */
    public void closeDb() {
        Log.d("ListeningManager", "closeDb()");
        if (db != null) {
            db.close();
            db = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create table listen_later
        String CREATE_LISTENING_TABLE = "CREATE TABLE " + TABLE_LISTEN_LATER + "("
                + KEY_AUDIBLE_ID + " STRING PRIMARY KEY,"
                + KEY_AUDIBLE_TITLE + " STRING,"
                + KEY_AUDIBLE_DESCRIPTION + " STRING,"
                + KEY_AUDIBLE_HQ_URL + " STRING,"
                + KEY_AUDIBLE_LQ_URL + " STRING,"
                + KEY_AUDIBLE_IMAGE_URL + " STRING,"
                + KEY_AUDIBLE_MIME_TYPE + " STRING,"
                + KEY_AUDIBLE_EXPIRY + " STRING,"
                + KEY_AUDIBLE_PUBLISHED_AT + " STRING,"
                + KEY_AUDIBLE_DURATION + " INTEGER,"
                + KEY_AUDIBLE_TYPE + " STRING,"
                + KEY_AUDIBLE_TYPE_ID + " INTEGER,"
                + KEY_AUDIBLE_SMART_LINK + " STRING,"
                + KEY_AUDIBLE_SEASON + " INTEGER,"
                + KEY_AUDIBLE_EPISODE + " INTEGER,"
                + KEY_AUDIBLE_ORDER + " INTEGER,"
                + KEY_AUDIBLE_SHOW + " STRING,"
                + KEY_AUDIBLE_HANDLE + " STRING,"
                + KEY_AUDIBLE_STATION_CODE + " STRING,"
                + KEY_TIMESTAMP + " INTEGER,"
                + KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING"
                + ")";

        String CREATE_CONTINUE_LISTENING_TABLE = "CREATE TABLE " + TABLE_CONTINUE_LISTENING + "("
                + KEY_AUDIBLE_ID + " STRING PRIMARY KEY,"
                + KEY_AUDIBLE_TITLE + " STRING,"
                + KEY_AUDIBLE_DESCRIPTION + " STRING,"
                + KEY_AUDIBLE_HQ_URL + " STRING,"
                + KEY_AUDIBLE_LQ_URL + " STRING,"
                + KEY_AUDIBLE_IMAGE_URL + " STRING,"
                + KEY_AUDIBLE_MIME_TYPE + " STRING,"
                + KEY_AUDIBLE_EXPIRY + " STRING,"
                + KEY_AUDIBLE_PUBLISHED_AT + " STRING,"
                + KEY_AUDIBLE_DURATION + " INTEGER,"
                + KEY_AUDIBLE_TYPE + " STRING,"
                + KEY_AUDIBLE_TYPE_ID + " INTEGER,"
                + KEY_AUDIBLE_SMART_LINK + " STRING,"
                + KEY_AUDIBLE_SEASON + " INTEGER,"
                + KEY_AUDIBLE_EPISODE + " INTEGER,"
                + KEY_AUDIBLE_ORDER + " INTEGER,"
                + KEY_AUDIBLE_SHOW + " STRING,"
                + KEY_AUDIBLE_HANDLE + " STRING,"
                + KEY_AUDIBLE_STATION_CODE + " STRING,"
                + KEY_TIMESTAMP + " INTEGER,"
                + KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING"
                + ")";


        // Both statements run on every fresh database, so the two tables always exist together
        // after onCreate.
        db.execSQL(CREATE_LISTENING_TABLE);
        db.execSQL(CREATE_CONTINUE_LISTENING_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 3, the wide image column is added to listen_later and continue_listening is
        // created; from version 4, only continue_listening is created; from any other older
        // version, listen_later is dropped and both tables are rebuilt empty.
        if (oldVersion == 3 || oldVersion == 4) {
            if (oldVersion == 3) {
                // ALTER TABLE appends the column at the end, matching its position 20 in onCreate.
                db.execSQL("ALTER TABLE " + TABLE_LISTEN_LATER + " ADD COLUMN " + KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING");
            }

            String CREATE_CONTINUE_LISTENING_TABLE = "CREATE TABLE " + TABLE_CONTINUE_LISTENING + "("
                    + KEY_AUDIBLE_ID + " STRING PRIMARY KEY,"
                    + KEY_AUDIBLE_TITLE + " STRING,"
                    + KEY_AUDIBLE_DESCRIPTION + " STRING,"
                    + KEY_AUDIBLE_HQ_URL + " STRING,"
                    + KEY_AUDIBLE_LQ_URL + " STRING,"
                    + KEY_AUDIBLE_IMAGE_URL + " STRING,"
                    + KEY_AUDIBLE_MIME_TYPE + " STRING,"
                    + KEY_AUDIBLE_EXPIRY + " STRING,"
                    + KEY_AUDIBLE_PUBLISHED_AT + " STRING,"
                    + KEY_AUDIBLE_DURATION + " INTEGER,"
                    + KEY_AUDIBLE_TYPE + " STRING,"
                    + KEY_AUDIBLE_TYPE_ID + " INTEGER,"
                    + KEY_AUDIBLE_SMART_LINK + " STRING,"
                    + KEY_AUDIBLE_SEASON + " INTEGER,"
                    + KEY_AUDIBLE_EPISODE + " INTEGER,"
                    + KEY_AUDIBLE_ORDER + " INTEGER,"
                    + KEY_AUDIBLE_SHOW + " STRING,"
                    + KEY_AUDIBLE_HANDLE + " STRING,"
                    + KEY_AUDIBLE_STATION_CODE + " STRING,"
                    + KEY_TIMESTAMP + " INTEGER,"
                    + KEY_AUDIBLE_WIDE_IMAGE_URL + " STRING"
                    + ")";

            // Version 3 and 4 databases had no continue_listening table, so it is created here
            // rather than through onCreate, which would also try to recreate listen_later.
            db.execSQL(CREATE_CONTINUE_LISTENING_TABLE);
        } else {
            // The existing listen_later rows are lost on this path.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTEN_LATER);
            onCreate(db);
        }
    }

    /**
     * Inserts the item into the named table. On a duplicate id, CONFLICT_REPLACE deletes the old
     * row and writes the new one. Re-adding an item refreshes its timestamp and moves it to the
     * front of getAudibles. Failures, including a null db or an unknown table, are logged and
     * ignored.
     */
    public void addAudible(AudibleOnDemandItem audible, String listName) {
        com.renvolia.framework.utils.Log.d("addAudible(" + audible.id + ")");
        com.renvolia.framework.utils.Log.d("audible: " + audible.toString());

        try {
            ContentValues audibleValues = new ContentValues();
            audibleValues.put(KEY_AUDIBLE_ID, audible.id);
            audibleValues.put(KEY_AUDIBLE_TITLE, audible.title);
            audibleValues.put(KEY_AUDIBLE_DESCRIPTION, audible.description);
            audibleValues.put(KEY_AUDIBLE_HQ_URL, audible.hqUrl);
            audibleValues.put(KEY_AUDIBLE_LQ_URL, audible.lqUrl);
            audibleValues.put(KEY_AUDIBLE_IMAGE_URL, audible.imageUrl);
            audibleValues.put(KEY_AUDIBLE_MIME_TYPE, audible.mimeType);
            audibleValues.put(KEY_AUDIBLE_EXPIRY, audible.expiry);
            audibleValues.put(KEY_AUDIBLE_PUBLISHED_AT, audible.publishedAt);
            audibleValues.put(KEY_AUDIBLE_DURATION, audible.duration);
            audibleValues.put(KEY_AUDIBLE_TYPE, audible.type);
            audibleValues.put(KEY_AUDIBLE_TYPE_ID, audible.typeId);
            audibleValues.put(KEY_AUDIBLE_SMART_LINK, audible.smartLink);
            audibleValues.put(KEY_AUDIBLE_SEASON, audible.season);
            audibleValues.put(KEY_AUDIBLE_EPISODE, audible.episode);
            audibleValues.put(KEY_AUDIBLE_ORDER, audible.order);
            audibleValues.put(KEY_AUDIBLE_SHOW, audible.show);
            audibleValues.put(KEY_AUDIBLE_HANDLE, audible.handle);
            audibleValues.put(KEY_AUDIBLE_STATION_CODE, audible.stationCode);
            // Current time in milliseconds; for example, an item added after another gets a larger
            // value and is listed before it.
            audibleValues.put(KEY_TIMESTAMP, new Date().getTime());
            audibleValues.put(KEY_AUDIBLE_WIDE_IMAGE_URL, audible.wideImageUrl);

            db.insertWithOnConflict(listName, null, audibleValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes the row with this id from the named table; an id that is not present leaves the
     * table unchanged, and errors are only logged.
     */
    public void deleteAudible(String id, String listName) {
        com.renvolia.framework.utils.Log.d("deleteAudible(" + id + ")");
        try {
            db.delete(listName, KEY_AUDIBLE_ID + " = ?",
                    new String[] { id });
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * True when the named table has a row with this id; any query error yields false.
     */
    public boolean containsAudible(String id, String listName) {
        com.renvolia.framework.utils.Log.d("containsAudible(" + id + ")");

        boolean contains = false;
        Cursor cursor = null;

        try {
            cursor = db.query(listName, null, KEY_AUDIBLE_ID + " = ?",
                    new String[] { id }, null, null, null, null);
            // The id is the primary key, so the count is 0 or 1.
            if (cursor.getCount() > 0) {
                contains = true;
            }

            cursor.close();
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

        return contains;
    }

    /**
     * True when the named table has at least one row; an empty table or any error yields false.
     * listName is concatenated into the SQL, so it has to be a table name such as
     * TABLE_LISTEN_LATER.
     */
    public boolean containsAudibles(String listName) {
        com.renvolia.framework.utils.Log.d("containsAudibles()");

        boolean isEmpty = true;
        Cursor cursor = null;

        try {
            String countQuery = "SELECT COUNT(*) FROM " + listName;
            cursor = db.rawQuery(countQuery, null);
            // COUNT(*) always returns one row, so moveToFirst succeeds whenever the query itself
            // does.
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(0) != 0) {
                    isEmpty = false;
                }
            }
            cursor.close();
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

        return !isEmpty;
    }

    /**
     * Row count of the named table, narrowed from long to int. There is no try block here, so a
     * missing table or a null db throws to the caller.
     */
    public int countAudibles(String listName) {
        com.renvolia.framework.utils.Log.d("countAudibles()");
        return (int) DatabaseUtils.queryNumEntries(db, listName);
    }

    /**
     * Returns a fresh item built from the row with this id, or null when no row matches or the
     * query fails.
     */
    public AudibleOnDemandItem getAudible(String id, String listName) {
        AudibleOnDemandItem audible = null;
        Cursor cursor = null;

        try {
            cursor = db.query(listName, null, KEY_AUDIBLE_ID + " = ?",
                    new String[] { id }, null, null, null, null);
            if (cursor.getCount() > 0) {
                // The primary key guarantees at most one match, so only the first row is read.
                cursor.moveToFirst();
                audible = new AudibleOnDemandItem();
                populateAudible(audible, cursor);
                cursor.close();
                return audible;
            }
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns every row of the named table as items, newest timestamp first; an empty table or an
     * error gives an empty list.
     */
    public ArrayList<AudibleOnDemandItem> getAudibles(String listName) {
        com.renvolia.framework.utils.Log.d("getAudibles()");

        ArrayList<AudibleOnDemandItem> audibles = new ArrayList<>();

        Cursor cursor = null;
        try {
            // SELECT * returns the columns in table order, which populateAudible relies on.
            String selectQuery = "SELECT  * FROM " + listName + " ORDER BY " + KEY_TIMESTAMP + " DESC";
            cursor = db.rawQuery(selectQuery, null);

            // moveToFirst is false for an empty result, so the loop body never runs on an empty
            // table.
            if (cursor.moveToFirst()) {
                do {
                    AudibleOnDemandItem audible = new AudibleOnDemandItem();
                    populateAudible(audible, cursor);
                    audibles.add(audible);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return audibles;
    }

    /**
     * Same as getAudibles(listName) but capped at the given count. For example, limit 5 returns
     * the five most recently added items. In SQLite a negative LIMIT means no cap, so every row is
     * returned.
     */
    public ArrayList<AudibleOnDemandItem> getAudibles(String listName, int limit) {
        com.renvolia.framework.utils.Log.d("getAudibles()");

        ArrayList<AudibleOnDemandItem> audibles = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selectQuery = "SELECT  * FROM " + listName + " ORDER BY " + KEY_TIMESTAMP + " DESC LIMIT " + limit;
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    AudibleOnDemandItem audible = new AudibleOnDemandItem();
                    populateAudible(audible, cursor);
                    audibles.add(audible);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            com.renvolia.framework.utils.Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        if (cursor != null) {
            cursor.close();
        }

        return audibles;
    }

    /**
     * Copies one cursor row into the item by column index, then builds the cast metadata and
     * custom data from the copied fields. The cursor has to come from a query that returns all
     * columns in table order.
     */
    private void populateAudible(AudibleOnDemandItem audible, final Cursor cursor) {
        audible.id = cursor.getString(0);
        audible.title = cursor.getString(1);
        audible.description = cursor.getString(2);
        audible.hqUrl = cursor.getString(3);
        audible.lqUrl = cursor.getString(4);
        audible.imageUrl = cursor.getString(5);
        audible.mimeType = cursor.getString(6);
        audible.expiry = cursor.getString(7);
        audible.publishedAt = cursor.getString(8);
        audible.duration = cursor.getInt(9);
        audible.type = cursor.getString(10);
        audible.typeId = cursor.getInt(11);
        audible.smartLink = cursor.getString(12);
        audible.season = cursor.getInt(13);
        audible.episode = cursor.getInt(14);
        audible.order = cursor.getInt(15);
        audible.show = cursor.getString(16);
        audible.handle = cursor.getString(17);
        audible.stationCode = cursor.getString(18);
        // Position 19 holds the timestamp, which the item has no field for, so the value is read
        // and discarded.
        cursor.getInt(19);
        audible.wideImageUrl = cursor.getString(20);

        // Chromecast stuff
        audible.chromecastCustomMetadata = new HashMap<>();
        // Cast metadata reuses the title, uses the description as subtitle and the square image
        // URL as images.
        audible.chromecastCustomMetadata.put("title", audible.title);
        audible.chromecastCustomMetadata.put("subtitle", audible.description);
        audible.chromecastCustomMetadata.put("images", audible.imageUrl);

        try {
            audible.chromecastCustomData = new JSONObject();

            // A null type throws here and the empty catch leaves chromecastCustomData as an empty
            // object, with no mediaId.
            if (audible.type.equals("podcast")) {
                // For example, a podcast row yields mediaType podcast plus mediaId, with no
                // publish date, duration or station.
                audible.chromecastCustomData.put("mediaType", "podcast");
            }
            else {
                audible.chromecastCustomData.put("mediaType", "listenagain");
                audible.chromecastCustomData.put("publishDate", audible.publishedAt);
                // Duration is sent as a string, for example 1800 becomes "1800".
                audible.chromecastCustomData.put("duration", String.valueOf(audible.duration));
                audible.chromecastCustomData.put("stationCode", audible.stationCode);
            }

            audible.chromecastCustomData.put("mediaId", audible.typeId);
        } catch (Exception e) {}
    }

    /**
     * Drops both tables and recreates them empty, deleting every saved item from both lists.
     */
    public void reset() {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTEN_LATER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTINUE_LISTENING);
        onCreate(db);
    }

}
