/*
 * Stores ContainerDeviceEvent objects in one SQLCipher-encrypted table, copying each event's
 * timestamp and offset into integer columns next to its full Gson JSON. The timestamp column lets
 * rows be filtered, ordered and pruned by time while the whole object is rebuilt from JSON. As in
 * the error store, the first instance fixes the password through the static sharedKey and later
 * instances reuse it. Each public method opens the database with that password, runs one insert,
 * ranged query or ranged delete, and closes it in finally. Exceptions are caught inside, so
 * callers see an empty or partial list or a count of 0.
 */
package app.consumption.storage;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Handles storage for ContainerDeviceEvents in one SQLCipher encrypted table.
 */
public class DeviceEventStore extends SQLiteOpenHelper {

    /**
     * Process-wide for this class only; the first constructor sets it and every later
     * DeviceEventStore reuses it.
     */
    public static String sharedKey;

    private static final String DATABASE_NAME = "device_event.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DEVICE_EVENT = "device_event_table";
    private static final String COLUMN_ID = "_id";
    private static final String COL_TIMESTAMP = "timestamp";
    private static final String COL_OFFSET = "offset";
    private static final String COL_EVENT_JSON = "serialised";
    /**
     * Passed as the orderBy argument so query results come back newest timestamp first.
     */
    private static final String COLUMN_DESCENDING_TIMESTAMP = COL_TIMESTAMP + " DESC";


    public final String tag = DeviceEventStore.class.getSimpleName();

    public final String password;

    /**
     * The JSON column is the fourth entry, which is why rows are read with getString(3).
     */
    public static final String[] columns = {
            COLUMN_ID,
            COL_TIMESTAMP,
            COL_OFFSET,
            COL_EVENT_JSON,
    };



    /**
     * Overwritten by each method's open call and closed in that method's finally block.
     */
    public SQLiteDatabase database;

    public DeviceEventStore(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Only a null sharedKey triggers AesCbcWithIntegrity.a; its result's first field, cast to
        // String, becomes the password for all later instances.
        if(sharedKey == null) {
            password = (String) AesCbcWithIntegrity.a(context).first;
            sharedKey = password;
        } else {
            password = sharedKey;
        }
        context.getDatabasePath(DATABASE_NAME).getPath();
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Create table for device events.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Invoked when the database file is first created during a get*Database call.
        db.execSQL(createTableFormat(TABLE_DEVICE_EVENT,COL_TIMESTAMP,COL_OFFSET,COL_EVENT_JSON));
    }

    /**
     * Create default table for json storage.
     */
    private static String createTableFormat(final String tableName,
                                            final String timestampName,
                                            final String offsetName,
                                            final String jsonName) {
        // Both numeric columns default to 0, but insertEvent always supplies them from the event.
        return "create table " +
                tableName + "(" +
                COLUMN_ID + " integer primary key autoincrement, " +
                timestampName + " integer default 0, " +
                offsetName + " integer default 0, " +
                jsonName + " text not null);";
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Raising DATABASE_VERSION drops every stored event before recreating the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE_EVENT);
        onCreate(db);
    }

    /**
     * @param event The event to be inserted, stored as serialised json
     */
    public void insertEvent(@NonNull final ContainerDeviceEvent event) {
        try {
            // Nothing is written if the database fails to open or is not open.
            database = getWritableDatabase(password);
            if(database.isOpen()) {
                SQLiteStatement statement = database.compileStatement(
                        "insert into " + TABLE_DEVICE_EVENT + " ("+
                                                    COL_TIMESTAMP + ", " +
                                                    COL_OFFSET + ", " +
                                                    COL_EVENT_JSON + ") " +
                                                    "values (?, ?, ?)");
                try {
                    // The timestamp and offset are stored twice, once here as columns for
                    // filtering and once inside the JSON.
                    statement.bindLong(1, event.getTimestamp());
                    statement.bindLong(2, event.getOffset());
                    // A new Gson is built per insert; the full event, including timestamp and
                    // offset, becomes the stored text.
                    statement.bindString(3, new Gson().toJson(event, ContainerDeviceEvent.class));
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception ex) {
        } finally {
            // Closing here after success or a caught failure keeps each insert self-contained.
            try {
                if(database != null) {
                    if (database.isOpen()) {
                        database.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * @param startTime Lower bound of the timestamp range.
     * @param endTime Upper bound of the timestamp range.
     * @return  The events in the range, newest first.
     */
    public List<ContainerDeviceEvent> getEventsBetween(final long startTime, final long endTime){
        // BETWEEN includes both ends: for 1000 and 2000 the clause is "timestamp BETWEEN 1000 AND
        // 2000", matching 1000, 1500 and 2000.
        final String selection = COL_TIMESTAMP + " BETWEEN " + startTime + " AND " + endTime;
        final List<ContainerDeviceEvent> events = new ArrayList<>();
        final Gson gson = new Gson();
        try {
            database = getReadableDatabase(password);
            if(database.isOpen()) {
                Cursor cursor = database.query(TABLE_DEVICE_EVENT, columns,
                        selection, null, null, null, COLUMN_DESCENDING_TIMESTAMP);
                try {
                    // An empty result leaves the cursor after the last row, so the list is
                    // returned empty.
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        final String json = cursor.getString(3);
                        // A row whose JSON does not parse throws into the generic catch, and only
                        // events read before it are returned.
                        events.add(gson.fromJson(json, ContainerDeviceEvent.class));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception ex) {
        } finally {
            try {
                if(database != null ) {
                    if (database.isOpen()) {
                        database.close();
                    }
                }
            } catch (Exception ex) {
            }
        }

        return events;
    }

    /**
     * @param timestamp events older than this are deleted.
     * @return the number of deleted events.
     */
    public int deleteEventsBefore(final long timestamp) {
        int count = 0;
        // Strictly less than: for 1000, rows at 999 are removed and rows at 1000 are kept.
        final String whereClause = COL_TIMESTAMP + " < " + timestamp;
        try {
            database = getWritableDatabase(password);
            if(database.isOpen()) {
                // The delete runs in a transaction so that endTransaction in finally commits it
                // only if setTransactionSuccessful was reached.
                database.beginTransaction();
                count = database.delete(TABLE_DEVICE_EVENT, whereClause, null);
                // Without this call, endTransaction would roll the delete back even though count
                // was set.
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception ex) {
        }
       finally {
            try {
                if(database != null ) {
                    if (database.isOpen()) {
                        // Ending the transaction before close commits or rolls back; it is skipped
                        // when opening failed before beginTransaction.
                        if (database.inTransaction()) {
                            database.endTransaction();
                        }
                        database.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Stays 0 when the database does not open or the delete throws.
        return count;
    }
}
