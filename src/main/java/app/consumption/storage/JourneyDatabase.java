/*
 * Stores journeys in an SQLCipher-encrypted SQLite table and tracks each row's upload state with
 * two flags. Every public query or write opens the database with the key, does its work, then
 * closes it in a finally block. Errors are swallowed, so callers get 0 or an empty list when
 * something fails. Rows start pending (sl_queued = 0, sl_sent = 0), takeQueuedJourneys turns
 * pending rows into upload objects and marks them queued, and updateSentStatus later clears queued
 * and sets sent from the outcome.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.device.DateUtils;
import app.journey.model.Journey;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;
import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.SegmentForBimble;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class JourneyDatabase extends SQLiteOpenHelper {

    public final String tag = JourneyDatabase.class.getSimpleName();

    /**
     * Readers fetch by index into this order: 1 journey_id, 2 segments, 3 weekday, 4
     * start_timestamp, 5 end_timestamp, 6 offset. Reordering or inserting a name before these
     * breaks every Journey and RetrofitBimble built from a cursor.
     */
    public final static String columns[] = {
            "_id", "journey_id", "segments", "weekday", "start_timestamp", "end_timestamp", "offset", "sl_queued", "sl_sent"
    };

    /**
     * Replaced by each openDatabase call and closed at the end of each method, so it is only open
     * for one operation at a time; all methods of an instance share it.
     */
    public SQLiteDatabase database;
    /**
     * Static, so the key lookup runs only while this is null; later instances in the same process
     * reuse the first key found.
     */
    public static String cachedKey;
    public final String key;

    public JourneyDatabase(@NonNull Context context) {
        // Version 1; raising it makes the helper call onUpgrade, which wipes the table.
        super(context, "norrilor_journey.db", null, 1);
        key = cachedKey == null ? (cachedKey = AesCbcWithIntegrity.a(context).first) : cachedKey;
        context.getDatabasePath("norrilor_journey.db").getPath();
    }

    /**
     * Opens the encrypted database for writing with the cached key.
     */
    public void openDatabase() {
        // Passes the cached key so SQLCipher can decrypt the file; onCreate or onUpgrade run here
        // when the file is new or the version changed.
        database = getWritableDatabase(key);
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Count how many journeys have been stored but neither queued nor sent yet.
     *
     * @return number of pending journeys
     */
    public long countPending() {
        long count = 0;
        try {
            openDatabase();
            // Each method checks isOpen before touching the handle, so a failed open yields the
            // default result instead of a query.
            if (database.isOpen()) {
                count = DatabaseUtils.longForQuery(
                        database, "select count(*) from norrilor_journey_table where sl_queued = 0 AND sl_sent = 0", null
                );
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                // Closing after every call means the next call reopens with the key; nothing keeps
                // the handle open between operations.
                if (database.isOpen()) database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        return count;
    }

    public List<Journey> getJourneysForWeekday(int weekDay, long startFrom) {
        final List<Journey> journeys = StringHelper.newTimedList();
        try {
            openDatabase();
            if (database.isOpen()) {
                // Matches rows still running after startFrom: with startFrom 100, a journey from
                // 90 to 110 is included because only end_timestamp is compared.
                Cursor c = database.query(
                        "norrilor_journey_table", columns, "weekday = " + weekDay + " AND end_timestamp > " + startFrom,
                        null, null, null, "start_timestamp ASC"
                );
                try {
                    // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
                    // never runs and an empty list is returned.
                    for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        journeys.add(
                                new Journey(
                                        c.getString(1),
                                        c.getString(2), c.getInt(3),
                                        c.getLong(4), c.getLong(5),
                                        c.getLong(6)
                                )
                        );
                    }
                } finally {
                    // Closed in its own finally so the cursor is released even if building a
                    // Journey throws.
                    c.close();
                }
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        return journeys;
    }

    public long countForWeekdayBetween(long startFrom, int weekDay, long endTo) {
        long count = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                // BETWEEN is inclusive at both ends: with startFrom 100 and endTo 200, rows
                // starting exactly at 100 or 200 are counted.
                String where = "weekday = " + weekDay + " AND start_timestamp BETWEEN " + startFrom + " AND " + endTo;
                where = " where " + where;
                count = DatabaseUtils.longForQuery(database, "select count(*) from norrilor_journey_table" + where, null);
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        return count;
    }

    public List<Journey> getJourneysStartingAfter(long startFrom) {
        final List<Journey> journeys = StringHelper.newTimedList();
        try {
            openDatabase();
            if (database.isOpen()) {
                final Cursor c = database.query(
                        "norrilor_journey_table", columns, "start_timestamp > " + startFrom, null, null, null, "start_timestamp ASC"
                );
                try {
                    for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        journeys.add(
                                new Journey(
                                        c.getString(1), c.getString(2),
                                        c.getInt(3), c.getLong(4), c.getLong(5),
                                        c.getLong(6)
                                )
                        );
                    }
                } finally {
                    c.close();
                }
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        return journeys;
    }

    public long countStartingBetween(long startFrom, long endTo) {
        long count = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                // Inclusive range on start_timestamp only, across all weekdays.
                String where = "start_timestamp BETWEEN " + startFrom + " AND " + endTo;
                where = " where " + where;
                count = DatabaseUtils.longForQuery(database, "select count(*) from norrilor_journey_table" + where, null);
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) database.close();
            } catch (Exception e) {
                // ignored
            }
        }
        return count;
    }

    /**
     * Inserts the journeys as neither queued nor sent.
     *
     * @return number of rows in the table afterwards
     */
    public long insertJourneys(@NonNull List<Journey> journeys) {
        long count = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                // All inserts share one transaction, so either every journey is stored or, on
                // failure, none are.
                database.beginTransaction();
                final SQLiteStatement stmt = database.compileStatement(
                        "insert into norrilor_journey_table (journey_id, segments, weekday, start_timestamp, end_timestamp, offset, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?, ?)"
                );
                try {
                    for (Journey journey : journeys) {
                        stmt.bindString(1, journey.journeyId);
                        stmt.bindString(2, journey.segments);
                        stmt.bindDouble(3, journey.weekDay);
                        stmt.bindLong(4, journey.startTimestamp);
                        stmt.bindLong(5, journey.endTimestamp);
                        stmt.bindLong(6, journey.offset);
                        // Columns 7 and 8 are the queued and sent flags, written as 0 so new rows
                        // count as pending for countPending and takeQueuedJourneys.
                        stmt.bindDouble(7, 0);
                        stmt.bindDouble(8, 0);
                        stmt.executeInsert();
                        // Clears the previous journey's values before the next bind, since one
                        // compiled statement is reused for the whole list.
                        stmt.clearBindings();
                    }
                } finally {
                    stmt.close();
                }
                database.setTransactionSuccessful();
                // Counts the whole table, not only this batch: with 5 rows stored and 3 inserted,
                // 8 is returned. A failure returns 0.
                count = DatabaseUtils.queryNumEntries(database, "norrilor_journey_table");
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) {
                    // Commits when setTransactionSuccessful was reached, otherwise rolls back
                    // every insert of this call.
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return count;
    }

    /**
     * Clears the queued flag of the given journeys and sets their sent flag.
     *
     * @return number of updated rows
     */
    public final int updateSentStatus(@NonNull List<RetrofitBimble> journeys, boolean success) {
        int count = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                final int size = journeys.size();
                // One update per journey, so any number of journeys can be settled in this
                // transaction.
                String whereClause = "journey_id = ?";
                String[] whereArgs = new String[size];
                // Collects ids from the upload objects, which carry the journey_id copied from
                // column 1 in takeQueuedJourneys.
                for (int i = 0; i < size; i++) whereArgs[i] = journeys.get(i).getJourneyId();
                ContentValues values = new ContentValues();
                values.put("sl_queued", 0);
                // With success false the row goes back to (0, 0), so it becomes pending again and
                // the next takeQueuedJourneys picks it up for another try.
                values.put("sl_sent", success ? 1 : 0);
                int updated = 0;
                // The result sums rows hit per id; a duplicated id updates the same rows again and
                // counts them twice, so ids [a, a] matching one row give 2.
                for (int i = 0; i < size; i++) updated += database.update("norrilor_journey_table", values, whereClause, new String[]{whereArgs[i]});
                count = updated;
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return count;
    }

    public int deleteBefore(long timestamp) {
        int count = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                String whereClause = "start_timestamp < " + timestamp;
                // Strictly older rows only: with timestamp 1000, a row starting at 1000 is kept;
                // the return is the number of deleted rows.
                count = database.delete("norrilor_journey_table", whereClause, null);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return count;
    }

    /**
     * Returns the journeys that are neither queued nor sent, with their POI ids cleared,
     * and marks them as queued.
     */
    public List<RetrofitBimble> takeQueuedJourneys() {
        final List<RetrofitBimble> journeys = StringHelper.newTimedList();
        try {
            openDatabase();
            if (database.isOpen()) {
                // Reading and flagging happen in one transaction, so the rows marked queued below
                // are the ones just read, and a failure leaves them pending.
                database.beginTransaction();
                Cursor cursor = database.query(
                        "norrilor_journey_table",
                        columns,
                        "sl_queued = 0 AND sl_sent = 0",
                        null, null, null, null
                );
                Gson gson = new Gson();
                // TypeToken keeps the generic List type so Gson builds SegmentForBimble elements
                // from the JSON in the segments column.
                Type retrofitSegment = new TypeToken<List<SegmentForBimble>>() {}.getType();
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Column 2 holds the segments JSON stored by insertJourneys.
                        List<SegmentForBimble> segments = gson.fromJson(cursor.getString(2), retrofitSegment);
                        for (SegmentForBimble s : segments) {
                            // Clears the POI id on both ends of every segment, so uploaded
                            // journeys carry empty POI ids.
                            s.getStart().setPoiId("");
                            s.getEnd().setPoiId("");
                        }
                        // Start and end timestamps are each formatted with the same stored offset
                        // from column 6.
                        RetrofitBimble journey = new RetrofitBimble(
                                DateUtils.formatDateWithOffset(cursor.getLong(4), cursor.getLong(6)),
                                DateUtils.formatDateWithOffset(cursor.getLong(5), cursor.getLong(6)),
                                segments
                        );
                        // Set separately so updateSentStatus can later match the row by
                        // journey_id.
                        journey.setJourneyId(cursor.getString(1));
                        journeys.add(journey);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put("sl_queued", 1);
                // Uses the same pending filter as the query, turning every row just read into
                // queued so a second call in a row returns an empty list.
                database.update(
                        "norrilor_journey_table", values,
                        "sl_queued = 0 AND sl_sent = 0", null
                );
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException sql) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) {
                    // On any failure before setTransactionSuccessful this rolls back, leaving the
                    // rows pending for the next call.
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return journeys;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sl_queued and sl_sent default to 0, and journey_id and segments must be non-null;
        // insertJourneys binds strings for both.
        db.execSQL("create table norrilor_journey_table(_id integer primary key autoincrement, journey_id text not null, segments text not null, weekday integer default 0, start_timestamp integer default 0, end_timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so every stored journey and its upload state is lost
        // before the empty table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS norrilor_journey_table");
        db.execSQL("create table norrilor_journey_table(_id integer primary key autoincrement, journey_id text not null, segments text not null, weekday integer default 0, start_timestamp integer default 0, end_timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }
}
