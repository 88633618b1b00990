/*
 * Stores journey events in one SQLCipher table, event_generic_table, which is opened with a
 * password read once per process and kept in a static field. The insert, delete and most read
 * methods open the database themselves and swallow every exception. They close the database in
 * finally, so a failure shows only as a zero, null or empty result. findGeospatialEvent,
 * getGeotileEvents and findLatestActivityEvent instead use whatever handle the database field
 * already holds, so callers must call openReadableDatabase or openWritableDatabase first and
 * close() afterwards. All event kinds share the same columns, and each Java type is mapped onto
 * its own subset of them.
 */
package app.consumption.storage;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.GeofenceEvent;
import app.journey.model.GeotileEvent;
import app.journey.model.RawEvent;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.List;
import java.util.UUID;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Schema version 1 in the file event_generic.db. Because columns lists the table's columns in
 * table order starting with _id, cursor index n and insert parameter n name the same column; for
 * example, 12 is geofence_id in both.
 */
public class EventDatabase extends SQLiteOpenHelper {

    // Password shared by all instances once it has been loaded
    public static String cachedPassword;
    public final String tag = EventDatabase.class.getSimpleName();
    public final String password;
    /**
     * Every query selects this full array, so the hard-coded cursor indices in the readers depend
     * on this order; reordering or inserting an entry shifts all of them.
     */
    public static final String[] columns = {"_id", "event_id", "type", "subtype", "timestamp", "direction", "tile_x", "tile_y",
        "zoom_level", "speed", "heading", "altitude", "geofence_id", "geohash", "offset", "sl_queued", "sl_sent", "ssid"};
    /**
     * Null until openReadableDatabase or openWritableDatabase runs; the find* methods need it set.
     */
    public SQLiteDatabase database;

    /**
     * The first instance in the process takes the password from the first element of the helper
     * call's result and stores it in cachedPassword; later instances reuse that value without
     * calling the helper again.
     */
    public EventDatabase(@NonNull Context context) {
        super(context, "event_generic.db", null, 1);
        if (cachedPassword == null) {
            this.password = (String) AesCbcWithIntegrity.a(context).first;
            cachedPassword = password;
        } else {
            this.password = cachedPassword;
        }

        context.getDatabasePath("event_generic.db").getPath();
    }

    /**
     * Returns the total number of rows in the table after the batch commits, not the number just
     * added. For example, 10 existing rows plus 3 events returns 13. Any failure returns 0.
     */
    public long insertEvents(@NonNull List<Event> events) {
        long count = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                // All inserts share one transaction, so if any row throws,
                // setTransactionSuccessful is skipped and endTransaction in finally rolls back the
                // whole batch.
                database.beginTransaction();
                String sql = "insert into event_generic_table (event_id, type, subtype, timestamp, direction, tile_x, tile_y, zoom_level, speed, heading, altitude, geofence_id, geohash, offset, sl_queued, sl_sent, ssid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                SQLiteStatement statement = database.compileStatement(sql);
                try {
                    for (Event event : events) {
                        // event_id gets a random unique identifier
                        statement.bindString(1, UUID.randomUUID().toString());
                        // type and subtype are declared not null in the schema, so each event must
                        // carry both.
                        statement.bindString(2, event.type);
                        statement.bindString(3, event.subtype);
                        statement.bindLong(4, event.timestamp);

                        // offset is bound for every event kind, and the readers return it as the
                        // last constructor argument.
                        statement.bindLong(14, event.offset);

                        // Geofence events reuse the geotile columns: latitude, longitude and
                        // radius go into speed, heading and altitude (9 to 11), and the name goes
                        // into geohash (13). The GeofenceEvent readers read the same indices back.
                        if (event instanceof GeofenceEvent) {
                            GeofenceEvent ev = (GeofenceEvent) event;
                            statement.bindString(5, ev.transition);
                            statement.bindString(12, ev.geofenceId);
                            statement.bindString(13, ev.geofenceName);
                            statement.bindDouble(9, ev.latitude);
                            statement.bindDouble(10, ev.longitude);
                            statement.bindDouble(11, ev.radius);
                        } else if (event instanceof GeotileEvent) {
                            // Geotile events fill the tile columns 6 to 8 and the motion columns 9
                            // to 11; geofence_id and geohash stay null.
                            GeotileEvent ev = (GeotileEvent) event;
                            statement.bindString(5, ev.direction);
                            statement.bindLong(6, ev.tileX);
                            statement.bindLong(7, ev.tileY);
                            statement.bindDouble(8, ev.zoomLevel);
                            statement.bindDouble(9, ev.speed);
                            statement.bindDouble(10, ev.heading);
                            statement.bindDouble(11, ev.altitude);
                        } else if (event instanceof DetailedEvent) {
                            // The detail string is stored in the ssid column (17), which
                            // getConnectivityEvents reads back into DetailedEvent.
                            DetailedEvent ev = (DetailedEvent) event;
                            statement.bindString(5, ev.direction);
                            statement.bindString(17, ev.detail);
                        } else if (event instanceof RawEvent) {
                            RawEvent ev = (RawEvent) event;
                            // direction is not null in the schema and each branch binds parameter
                            // 5. An event of any other type leaves it null, so the insert fails
                            // and the batch rolls back with a result of 0.
                            statement.bindString(5, ev.direction);
                        }

                        // Every new row starts with both sync flags at 0, so it is counted by
                        // countUnsynced until those columns change.
                        statement.bindDouble(15, 0);
                        statement.bindDouble(16, 0);
                        statement.executeInsert();
                        // Without clearing, values from the previous event would carry over. For
                        // example, a geotile's tile_x would be written again for a following
                        // RawEvent; cleared parameters insert as NULL.
                        statement.clearBindings();
                    }
                } finally {
                    statement.close();
                }
                database.setTransactionSuccessful();
                count = DatabaseUtils.queryNumEntries(database, "event_generic_table");
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            // Runs on success and failure alike; endTransaction must come before close, and it
            // commits only if setTransactionSuccessful was reached. If opening failed before the
            // field was ever set, the exception thrown here is swallowed.
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return count;
    }

    /**
     * Deletes rows strictly older than the threshold. With timeThres 1000, a row at 999 is removed
     * and a row at 1000 is kept.
     */
    public int deleteEventsBefore(long timeThres) {
        int changed = 0;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                String selection = "timestamp < " + timeThres;
                // Returns the number of rows deleted; the result is 0 when nothing matched or when
                // any step threw.
                changed = database.delete("event_generic_table", selection, null);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return changed;
    }

    /**
     * Returns geospatial rows whose subtype is not geotile, oldest first. BETWEEN includes both
     * ends, so lower 100 and upper 200 keep rows at exactly 100 and 200.
     */
    public List<GeofenceEvent> getGeospatialEvents(long lower, long upper) {
        List<GeofenceEvent> list = StringHelper.newTimedList();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                // LIKE with no wildcard in the argument acts as a case-insensitive equality test
                // for ASCII text, so 'Geospatial' would also match.
                String selection = "timestamp BETWEEN " + lower + " AND " + upper + " AND type LIKE ? AND subtype NOT LIKE ?";
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{"geospatial", "geotile"},
                        null,
                        null,
                        "timestamp ASC");
                try {
                    // On an empty result, moveToFirst fails and isAfterLast is already true, so
                    // the loop is skipped and the list stays empty.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Reads back the geofence mapping used by insertEvents: 2 type, 3 subtype,
                        // 5 direction, 12 geofence_id, 13 geohash as name, 9 to 11 as coordinates
                        // and radius, 4 timestamp, and 14 offset.
                        list.add(new GeofenceEvent(cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(5),
                                cursor.getString(12),
                                cursor.getString(13),
                                cursor.getDouble(9),
                                cursor.getDouble(10),
                                cursor.getDouble(11),
                                cursor.getLong(4),
                                cursor.getLong(14)));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return list;
    }

    // Uses the database as currently opened; does not open it itself
    public GeofenceEvent findGeospatialEvent(long lower, @NonNull String subtype, @NonNull String direction) {
        // Returns null when the field's database is closed, nothing matches, or an exception
        // occurs. If the field was never set, the resulting exception is caught the same way.
        GeofenceEvent geo = null;
        try {
            if (database.isOpen()) {
                String selection = "timestamp < ? AND type LIKE ? AND subtype LIKE ? AND direction LIKE ?";
                Cursor cursor = null;
                // Sorting newest first with limit 1 picks the single latest match strictly before
                // lower. With lower 500 and rows at 300, 499 and 500, the row at 499 is returned.
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{Long.toString(lower), "geospatial", subtype, direction},
                        null,
                        null,
                        "timestamp DESC",
                        "1");
                if (cursor.moveToFirst()) {
                    geo = new GeofenceEvent(cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(5),
                            cursor.getString(12),
                            cursor.getString(13),
                            cursor.getDouble(9),
                            cursor.getDouble(10),
                            cursor.getDouble(11),
                            cursor.getLong(4),
                            cursor.getLong(14));
                }
                // Only the cursor is closed; the database stays open for the caller, who owns the
                // handle.
                cursor.close();
            }
        } catch (Exception ignore) {
        }
        return geo;
    }

    /**
     * Same selection as getGeospatialEvents but with no time bound, returning the newest
     * non-geotile geospatial row or null.
     */
    public GeofenceEvent getLatestGeospatialEvent() {
        GeofenceEvent geo = null;
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String selection = "type LIKE ? AND subtype NOT LIKE ?";
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{"geospatial", "geotile"},
                        null,
                        null,
                        "timestamp DESC",
                        "1");
                if (cursor.moveToFirst()) {
                    geo = new GeofenceEvent(cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(5),
                            cursor.getString(12),
                            cursor.getString(13),
                            cursor.getDouble(9),
                            cursor.getDouble(10),
                            cursor.getDouble(11),
                            cursor.getLong(4),
                            cursor.getLong(14));
                }
                cursor.close();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return geo;
    }

    // Uses the database as currently opened; does not open it itself
    public List<GeotileEvent> getGeotileEvents(long lower, long upper) {
        // Geotile rows are the geospatial rows excluded by the other geospatial readers. This
        // method returns them oldest first within the inclusive range, using the caller's open
        // handle.
        List<GeotileEvent> list = StringHelper.newTimedList();
        try {
            if (database.isOpen()) {
                String selection = "timestamp BETWEEN ? AND ? AND type LIKE ? AND subtype LIKE ?";
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{Long.toString(lower), Long.toString(upper), "geospatial", "geotile"},
                        null,
                        null,
                        "timestamp ASC");
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // getInt on the real zoom_level column yields its integer part, so a
                        // stored 14.0 reads back as 14.
                        list.add(new GeotileEvent(cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(5),
                                cursor.getInt(6),
                                cursor.getInt(7),
                                cursor.getInt(8),
                                cursor.getDouble(9),
                                cursor.getDouble(10),
                                cursor.getDouble(11),
                                cursor.getLong(4),
                                cursor.getLong(14)));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Activity rows in the inclusive time range, oldest first. Only the common columns are read,
     * since activity rows are stored as RawEvent.
     */
    public List<RawEvent> getActivityEvents(long lower, long upper) {
        List<RawEvent> list = StringHelper.newTimedList();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String selection = "type LIKE ? AND timestamp BETWEEN " + lower + " AND " + upper;
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{"activity"},
                        null,
                        null,
                        "timestamp ASC");
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        list.add(new RawEvent(cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(5),
                                cursor.getLong(4),
                                cursor.getLong(14)));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return list;
    }

    /**
     * Newest activity row strictly before lower, or null. This method opens and closes the
     * database itself, unlike findLatestActivityEvent, which runs the same query on the caller's
     * handle.
     */
    public RawEvent getLatestActivityEvent(long lower) {
        RawEvent act = null;
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String selection = "timestamp < " + lower + " AND type LIKE ?";
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{"activity"},
                        null,
                        null,
                        "timestamp DESC", "1");
                if (cursor.moveToFirst()) {
                    act = new RawEvent(cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(5),
                            cursor.getLong(4),
                            cursor.getLong(14));
                }
                cursor.close();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return act;
    }

    // Uses the database as currently opened; does not open it itself
    public RawEvent findLatestActivityEvent(long lower) {
        // Identical query to getLatestActivityEvent, but it neither opens nor closes the database,
        // so it can be called repeatedly inside one opened session.
        RawEvent act = null;
        try {
            if (database.isOpen()) {
                String selection = "timestamp < ? AND type LIKE ?";
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{Long.toString(lower), "activity"},
                        null,
                        null,
                        "timestamp DESC", "1");
                if (cursor.moveToFirst()) {
                    act = new RawEvent(cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(5),
                            cursor.getLong(4),
                            cursor.getLong(14));
                }
                cursor.close();
            }
        } catch (Exception ignore) {
        }
        return act;
    }

    /**
     * Connectivity rows in the inclusive time range, oldest first, with the detail taken from the
     * ssid column.
     */
    public List<DetailedEvent> getConnectivityEvents(long lower, long upper) {
        List<DetailedEvent> list = StringHelper.newTimedList();
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String selection = "type LIKE ? AND timestamp BETWEEN " + lower + " AND " + upper;
                Cursor cursor = null;
                cursor = database.query("event_generic_table",
                        columns,
                        selection,
                        new String[]{"connectivity"},
                        null,
                        null,
                        "timestamp ASC");
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        list.add(new DetailedEvent(cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(5),
                                cursor.getString(17),
                                cursor.getLong(4),
                                cursor.getLong(14)));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return list;
    }

    /**
     * Counts rows where both sync flags are still 0. A failure or an unopened database gives 0, so
     * 0 does not prove that everything is synced.
     */
    public long countUnsynced() {
        long count = 0;
        try {
            openReadableDatabase();
            if (database.isOpen()) {
                String sql = "select count(*) from event_generic_table where sl_queued = 0 AND sl_sent = 0";
                count = DatabaseUtils.longForQuery(database, sql, null);
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sql) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception excp) {
            }
        }
        return count;
    }

    /**
     * Replaces the handle in the field. The helper creates or upgrades the table on first use, so
     * onCreate or onUpgrade may run inside this call.
     */
    public void openReadableDatabase() {
        database = getReadableDatabase(password);
    }

    public void openWritableDatabase() {
        database = getWritableDatabase(password);
    }

    /**
     * Closes only the handle held in the field, for example after a sequence of the methods that
     * do not close it themselves; it does nothing when no handle was ever opened.
     */
    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // direction, event_id, type and subtype are not null, so inserts must bind them.
        // Timestamp, offset and both sync flags default to 0 when left unbound.
        database.execSQL("create table event_generic_table(_id integer primary key autoincrement, event_id text not null, type text not null, subtype text not null, timestamp integer default 0, direction text not null, tile_x integer, tile_y integer, zoom_level real, speed real, heading real, altitude real, geofence_id text, geohash text, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0, ssid text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all stored events are
        // discarded on upgrade.
        database.execSQL("DROP TABLE IF EXISTS event_generic_table");
        database.execSQL("create table event_generic_table(_id integer primary key autoincrement, event_id text not null, type text not null, subtype text not null, timestamp integer default 0, direction text not null, tile_x integer, tile_y integer, zoom_level real, speed real, heading real, altitude real, geofence_id text, geohash text, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0, ssid text);");
    }

}
