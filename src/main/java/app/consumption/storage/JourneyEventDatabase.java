/*
 * Stores journey events in an SQLCipher-encrypted table and reads or prunes them by timestamp,
 * using a passphrase fetched once and shared through a static field. All methods work on the
 * single connection kept in the database field. open() creates that connection, and insertEvents
 * reopens it itself and closes it when done. insertEventsWithValues, deleteEventsBefore and
 * getEventsBefore use the connection as they find it, so open() must have run after any
 * insertEvents call. Each write runs in one transaction that commits only when all of its
 * statements succeed, and the insert, delete and query methods swallow their exceptions rather
 * than reporting them.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.journey.model.JourneyEvent;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.List;
import java.util.UUID;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class JourneyEventDatabase extends SQLiteOpenHelper {
    public final String tag = JourneyEventDatabase.class.getSimpleName();

    public final String passphrase;

    /**
     * Static, so the first constructor call in the process sets it and later instances of this
     * class reuse it without calling AesCbcWithIntegrity.a again.
     */
    public static String cachedPassphrase;

    /**
     * Connection shared by all methods; null until open() or insertEvents assigns it.
     */
    public SQLiteDatabase database;

    /**
     * Projection for getEventsBefore; the cursor indexes read there are positions in this array,
     * e.g. 2 is type, 4 is timestamp and 8 is offset.
     */
    public static final String[] columnNames = new String[] {
            "_id", "event_id", "type", "subtype", "timestamp", "poi_id", "direction", "geohash", "offset", "sl_queued", "sl_sent"
    };

    public JourneyEventDatabase(@NonNull Context context) {
        super(context, "journey_event.db", null, 1);

        // The passphrase is the first field of the result of AesCbcWithIntegrity.a, cast to
        // String, and it is looked up only when no earlier instance has cached it.
        if(cachedPassphrase == null) {
            passphrase = (String) AesCbcWithIntegrity.a(context).first;
            cachedPassphrase = passphrase;
        } else {
            passphrase = cachedPassphrase;
        }
        String db = context.getDatabasePath("journey_event.db").getPath();
    }

    /**
     * Must run before insertEventsWithValues, deleteEventsBefore or getEventsBefore, and again
     * after any insertEvents call, which closes the connection; otherwise those calls meet a
     * closed or null connection and return without effect.
     */
    public void open() {
        database = getWritableDatabase(passphrase);
    }

    public void insertEvents(@NonNull List<JourneyEvent> events) {

        try {
            // Reopens on every call, so this method does not depend on open(); the finally block
            // closes this connection again.
            database = getWritableDatabase(passphrase);
            if (database.isOpen()) {
                // One transaction covers the whole list: if any row throws, endTransaction in the
                // finally block runs without setTransactionSuccessful, and SQLite rolls back every
                // row of this call.
                database.beginTransaction();

                // Compiled once and rebound for each event instead of building SQL per row.
                SQLiteStatement statement = database.compileStatement("insert into journey_event_table" +
                        " (event_id, type, subtype, timestamp, poi_id, direction, geohash, offset, sl_queued, sl_sent) " +
                        "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                try {
                    for (JourneyEvent event : events) {
                        // Each stored row gets a fresh random UUID as event_id. The bind indexes
                        // follow the column list of the insert, not the order of these calls, e.g.
                        // index 8 is offset and 5 is poi_id.
                        statement.bindString(1, UUID.randomUUID().toString());
                        statement.bindString(2, event.type);
                        statement.bindString(3, event.subtype);
                        statement.bindLong(4, event.timestamp);
                        statement.bindLong(8, event.offset);
                        statement.bindString(6, event.direction);
                        statement.bindString(7, event.geohash);
                        statement.bindString(5, event.poiId);
                        // sl_queued and sl_sent start at zero for every new event.
                        statement.bindDouble(9, 0.0);
                        statement.bindDouble(10, 0.0);

                        statement.executeInsert();
                        // Clears this event's values so no binding carries over into the next row.
                        statement.clearBindings();
                    }
                } finally {
                    statement.close();
                }

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            // database closed; nothing was written
        } catch (SQLException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                // Ending the transaction before closing commits or rolls it back; the connection
                // is closed here, so later calls need open() again.
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Writes the same rows as insertEvents, built through ContentValues, but uses the existing
     * connection and leaves it open, so open() must have run first.
     */
    public void insertEventsWithValues(@NonNull List<JourneyEvent> events) {

        try {
            if(database.isOpen()) {
                database.beginTransaction();

                // One ContentValues object is reused for every event; clear() after each insert
                // keeps the previous event's keys out of the next row.
                ContentValues values = new ContentValues();
                for (JourneyEvent event : events) {
                    values.put("event_id", UUID.randomUUID().toString());
                    values.put("type", event.type);
                    values.put("subtype", event.subtype);
                    values.put("timestamp", event.timestamp);
                    values.put("offset", event.offset);
                    values.put("direction", event.direction);
                    values.put("geohash", event.geohash);
                    values.put("poi_id", event.poiId);
                    values.put("sl_queued", 0);
                    values.put("sl_sent", 0);

                    database.insert("journey_event_table", null, values);
                    values.clear();
                }

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            // database closed; nothing was written
        } catch (SQLException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Removes every event whose timestamp is strictly less than the argument, in one transaction
     * on the existing connection. With events at 90 and 100, deleteEventsBefore(100) keeps the one
     * at 100, while getEventsBefore(100) returns both.
     */
    public void deleteEventsBefore(long timestamp) {

        try {
            if(database.isOpen()) {
                database.beginTransaction();
                database.delete("journey_event_table", "timestamp < ?",
                        new String[] { Long.toString(timestamp) } );

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            // database closed; nothing was deleted
        } catch (SQLException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Reads without a transaction, oldest first. The comparison is <=, so an event at exactly the
     * given timestamp is included. Returns the list from StringHelper.newTimedList, empty when the
     * connection is not open.
     */
    public List<JourneyEvent> getEventsBefore(long timestamp) {
        List<JourneyEvent> events = StringHelper.newTimedList();

        try {
            if(database.isOpen()) {
                Cursor cursor = database.query("journey_event_table", columnNames,
                        "timestamp <= ?",
                        new String[] { Long.toString(timestamp) }, null, null, "timestamp ASC");

                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // event_id, sl_queued and sl_sent are in the projection but are not passed to
                    // the event.
                    JourneyEvent event = new JourneyEvent(
                            // type, subType, direction, poiId, geohash, timestamp, offset
                            cursor.getString(2), cursor.getString(3), cursor.getString(6), cursor.getString(5),
                            cursor.getString(7), cursor.getLong(4), cursor.getLong(8));

                    events.add(event);

                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            // ignored; whatever was read so far is returned
        }

        return events;
    }

    /**
     * Closes only the connection held in the field; the null check covers a helper that was never
     * opened.
     */
    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file is first created; its columns match those bound in
        // insertEvents and named in columnNames.
        database.execSQL("create table journey_event_table(_id integer primary key autoincrement, event_id text not null, type text not null, subtype text not null, timestamp integer default 0, poi_id text not null, direction text not null, geohash text not null, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops every stored event and rebuilds the table, so raising the version passed to super
        // loses all existing rows.
        database.execSQL("DROP TABLE IF EXISTS journey_event_table");
        database.execSQL("create table journey_event_table(_id integer primary key autoincrement, event_id text not null, type text not null, subtype text not null, timestamp integer default 0, poi_id text not null, direction text not null, geohash text not null, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }
}
