/*
 * Stores media opportunity records as JSON text in one SQLCipher-encrypted table, with columns for
 * id, timestamp, offset and two delivery flags. Each public data method opens the database with
 * the cached password through openDatabase, does its work (most inside a transaction) and closes
 * the connection in its finally block, so the database field holds a fresh handle on every call.
 * Rows move from unqueued to queued in takeUnsent, then back to unqueued with sent set or cleared
 * in updateSent. Exceptions are caught inside each method, which then returns its default or
 * partial result.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.servicelayer.serialisable.media.RetrofitFenvaRa;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import app.fenvara.container.FenvaRaContainer;
import app.text.StringHelper;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class FenvaRaDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "media_opportunity.db";
    public static final String MEDIA_OPPORTUNITY_TABLE = "media_opportunity_table";
    public static final String COLUMN_MEDIA_OPP_ID = "media_opp_id";
    public static final String COLUMN_SERIALISED = "serialised";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_OFFSET = "offset";
    public static final String COLUMN_SL_QUEUED = "sl_queued";
    public static final String COLUMN_SL_SENT = "sl_sent";

    /**
     * Cursor reads below use positions in this array: 1 is the opportunity id and 2 the serialised
     * JSON, so reordering it changes what getString(1) and getString(2) return.
     */
    public static final String[] columns = new String[]{"_id", COLUMN_MEDIA_OPP_ID, COLUMN_SERIALISED, COLUMN_TIMESTAMP, COLUMN_OFFSET, COLUMN_SL_QUEUED, COLUMN_SL_SENT};

    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String OPP_TABLE_CREATE = "create table "
            + MEDIA_OPPORTUNITY_TABLE + "(_id integer primary key autoincrement, "
            + COLUMN_MEDIA_OPP_ID + " text not null, "
            + COLUMN_SERIALISED + " text not null, "
            + COLUMN_TIMESTAMP + " integer default 0, "
            + COLUMN_OFFSET + " integer default 0, "
            + COLUMN_SL_QUEUED + " integer default 0, "
            + COLUMN_SL_SENT + " integer default 0);";

    public final String tag = FenvaRaDatabase.class.getSimpleName();

    public final String password;

    public SQLiteDatabase database;
    /**
     * Static, so the key is fetched once per process by the first instance and every later
     * instance reuses it.
     */
    public static String cachedPassword;


    public FenvaRaDatabase(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Only the first construction calls getDatabaseKeys; the first element of the returned
        // pair becomes the SQLCipher password.
        if(cachedPassword == null) {
            password = AesCbcWithIntegrity.getDatabaseKeys(context).first;
            cachedPassword = password;
        } else {
            password = cachedPassword;
        }

        context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Closes the database connection.
     */
    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Replaces the database field each time; every data method calls this first and closes the
     * handle in its own finally block.
     */
    public void openDatabase() { database = this.getWritableDatabase(password); }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(OPP_TABLE_CREATE);
    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Drop the table
        db.execSQL("DROP TABLE IF EXISTS " + MEDIA_OPPORTUNITY_TABLE);
        // Re-create the table
        db.execSQL(OPP_TABLE_CREATE);
    }

    /**
     * Returns the total number of rows in the table after the insert, not the number inserted:
     * with 3 rows stored and 2 containers passed, the result is 5. An empty list commits nothing
     * and returns the existing count; any failure returns 0.
     */
    public long insertAll(@NonNull final List<FenvaRaContainer> fenvaRaContainers) {
        long entryCount = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                // One compiled statement is reused for every container, with bindings cleared
                // after each row.
                SQLiteStatement statement = database.compileStatement(
                        "insert into " + MEDIA_OPPORTUNITY_TABLE + " (" +
                                COLUMN_MEDIA_OPP_ID + ", " +
                                COLUMN_SERIALISED + ", " +
                                COLUMN_TIMESTAMP + ", " +
                                COLUMN_OFFSET + ", " +
                                COLUMN_SL_QUEUED + ", " +
                                COLUMN_SL_SENT + ") values (?, ?, ?, ?, ?, ?)");
                try {
                    for (FenvaRaContainer fenvaRaContainer : fenvaRaContainers) {
                        statement.bindString(1, fenvaRaContainer.mediaOppId);
                        statement.bindString(2, fenvaRaContainer.serialised);
                        statement.bindLong(3, fenvaRaContainer.timestamp);
                        statement.bindLong(4, fenvaRaContainer.offset);
                        // Both flags start at 0, so every new row is eligible for takeUnsent.
                        statement.bindDouble(5, 0);
                        statement.bindDouble(6, 0);
                        statement.executeInsert();
                        statement.clearBindings();
                    }
                } finally {
                    statement.close();
                }
                // Marked successful only after all rows are inserted; if any insert throws,
                // endTransaction in the finally block rolls back the whole batch.
                database.setTransactionSuccessful();
                entryCount = DatabaseUtils.queryNumEntries(database, MEDIA_OPPORTUNITY_TABLE);
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
            }
        }

        return entryCount;
    }

    public int deleteBefore(long expiry) {
        int deleted = 0;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();
                // Strict less-than: with expiry 1000, a row at 999 is deleted and a row at 1000 is
                // kept.
                String whereClause = COLUMN_TIMESTAMP + " < " + expiry;
                deleted = database.delete(FenvaRaDatabase.MEDIA_OPPORTUNITY_TABLE, whereClause, null);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
            }
        }

        return deleted;
    }

    /**
     * Returns false if the database could not be opened or any exception occurs; the delete runs
     * without an explicit transaction.
     */
    public boolean clearAll() {
        boolean successful = true;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.delete(MEDIA_OPPORTUNITY_TABLE, null, null);
            } else {
                successful = false;
            }
        } catch (IllegalStateException e) {
            successful = false;
        } catch (SQLException e) {
            successful = false;
        } catch (Exception e) {
            successful = false;
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception e) {
            }
        }
        return successful;
    }

    /**
     * Returns the summed count of rows changed across all ids; an id with no row adds 0, and an id
     * listed twice is counted twice.
     */
    public final int updateSent(@NonNull final List<RetrofitFenvaRa> mediaOpps, boolean isSuccessful) {

        int rows = 0;
        ContentValues values;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();

                int oppsSize = mediaOpps.size();
                // Matches one id per update, so any number of opportunities can be settled in
                // this transaction.
                String whereClause = COLUMN_MEDIA_OPP_ID + " = ?";
                String[] selectionArgs = new String[oppsSize];
                for (int i = 0; i < oppsSize; i++) {
                    selectionArgs[i] = mediaOpps.get(i).getMediaOppId();
                }

                values = new ContentValues();
                // Clearing the queued flag with sent set to 0 makes a failed row match
                // takeUnsent's filter again, so it is offered for sending once more; with
                // isSuccessful true it is excluded from then on.
                values.put(COLUMN_SL_QUEUED, 0);
                values.put(COLUMN_SL_SENT, isSuccessful ? 1 : 0);

                int updated = 0;
                for (int i = 0; i < oppsSize; i++) {
                    updated += database.update(MEDIA_OPPORTUNITY_TABLE, values, whereClause, new String[]{selectionArgs[i]});
                }
                rows = updated;

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
            }
        }

        return rows;
    }

    /**
     * Returns unqueued, unsent rows and marks them queued in the same transaction; on a failure
     * the transaction is not committed, so the flags stay unchanged, though the returned list may
     * already hold rows read before the error.
     */
    public List<RetrofitFenvaRa> takeUnsent() {
        List<RetrofitFenvaRa> retrofitMediaOpportunities = StringHelper.newTimedList();
        Cursor cursor = null;
        RetrofitFenvaRa retrofitFenvaRa;
        Gson gson;
        ContentValues values;
        try {
            openDatabase();
            if (database.isOpen()) {
                database.beginTransaction();

                cursor = database.query(MEDIA_OPPORTUNITY_TABLE, columns, COLUMN_SL_QUEUED + " = 0 AND " + COLUMN_SL_SENT + " = 0", null, null, null, null);
                gson = new Gson();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    try {
                        // A row whose JSON cannot be parsed is skipped and left out of the result.
                        retrofitFenvaRa = gson.fromJson(cursor.getString(2), RetrofitFenvaRa.class);
                    } catch (JsonParseException e) {
                        cursor.moveToNext();
                        continue;
                    }
                    // The id comes from its own column and overrides whatever the deserialised
                    // object held.
                    retrofitFenvaRa.setMediaOppId(cursor.getString(1));
                    retrofitMediaOpportunities.add(retrofitFenvaRa);
                    cursor.moveToNext();
                }
                cursor.close();

                // Mark the returned rows as queued
                values = new ContentValues();
                values.put(COLUMN_SL_QUEUED, 1);
                // Uses the same filter as the query inside one transaction, so the rows marked
                // queued are the rows that matched the read.
                database.update(MEDIA_OPPORTUNITY_TABLE, values, COLUMN_SL_QUEUED + " = 0 AND " + COLUMN_SL_SENT + " = 0", null);

                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            try {
                if (database.isOpen()) {
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception e) {
            }
        }

        return retrofitMediaOpportunities;
    }

    /**
     * Returns every row whatever its queued or sent state, deserialised as FenvaRa.
     */
    public List<FenvaRa> getAll() {
        Cursor cursor = null;
        List<FenvaRa> opportunitys = StringHelper.newTimedList();
        try {
            openDatabase();
            if (database.isOpen()) {
                cursor = database.query(MEDIA_OPPORTUNITY_TABLE, columns, null, null, null, null, null);

                Gson gson = new Gson();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    FenvaRa opportunity = gson.fromJson(cursor.getString(2), FenvaRa.class);

                    opportunitys.add(opportunity);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception e) {
            }
        }
        return opportunitys;
    }

    /**
     * @param timestampFrom inclusive from
     * @param timestampTo   inclusive to
     * @return the media opportunities whose timestamp lies in the range
     */
    public List<FenvaRa> getByTimestampRange(final long timestampFrom, final long timestampTo) {
        Cursor cursor = null;
        List<FenvaRa> opportunitys = StringHelper.newTimedList();
        try {
            openDatabase();
            if (database.isOpen()) {
                // BETWEEN includes both ends: from 100 to 200 returns rows at 100 and 200; if
                // timestampFrom exceeds timestampTo, no row matches and the list is empty.
                String whereClause = COLUMN_TIMESTAMP + " BETWEEN " + timestampFrom + " AND " + timestampTo;
                cursor = database.query(MEDIA_OPPORTUNITY_TABLE, columns, whereClause, null, null, null, null);

                Gson gson = new Gson();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Unlike takeUnsent, a parse failure here ends the whole read, returning the
                    // rows collected so far.
                    FenvaRa opportunity = gson.fromJson(cursor.getString(2), FenvaRa.class);
                    opportunitys.add(opportunity);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (IllegalStateException e) {
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception e) {
            }
        }
        return opportunitys;
    }
}
