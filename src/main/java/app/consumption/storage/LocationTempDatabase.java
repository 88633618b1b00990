/*
 * Buffers device locations in an SQLCipher-encrypted table until they are read back in time order
 * and cleared. Each batch is tagged with the caller's alert time and offset, and insertLocations
 * reports how many rows the whole table holds afterwards. insertLocations, getLocations and
 * clearLocations each open the connection themselves and close it in their finally block. Callers
 * therefore need no prior open(), and no connection stays open between these calls. Exceptions are
 * swallowed, leaving a zero count, a partial or empty list, or false.
 */
package app.consumption.storage;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;

import app.text.StringHelper;

import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class LocationTempDatabase extends SQLiteOpenHelper {
    public final String tag = LocationTempDatabase.class.getSimpleName();

    public final String passphrase;

    /**
     * Static and separate from the journey event store's field, so this class fetches its
     * passphrase once per process and shares it across all its instances.
     */
    public static String cachedPassphrase;

    public SQLiteDatabase database;

    /**
     * Projection for getLocations, whose cursor indexes are positions here, e.g. 1 is alert_time,
     * 13 is provider and 14 is offset.
     */
    public static final String[] columnNames = new String[] {
            "_id", "alert_time", "epoch_time", "elapsed_nanos", "latitude", "longitude", "altitude",
            "speed", "bearing", "horizontal_accuracy", "vertical_accuracy", "speed_accuracy",
            "bearing_accuracy", "provider", "offset"
    };

    public LocationTempDatabase(@NonNull Context context) {
        super(context, "location_temp.db", null, 1);

        // The passphrase is the first field of the result of AesCbcWithIntegrity.a, cast to
        // String, and it is looked up only when no earlier instance has cached it.
        if(cachedPassphrase == null) {
            passphrase = (String) AesCbcWithIntegrity.a(context).first;
            cachedPassphrase = passphrase;
        } else {
            passphrase = cachedPassphrase;
        }
        String db = context.getDatabasePath("location_temp.db").getPath();
    }

    public void open() {
        database = getWritableDatabase(passphrase);
    }

    /**
     * Stores each location with the same alertTime and offset in one transaction. Returns the
     * table's total row count, not the batch size: 5 existing rows plus 3 new ones returns 8. It
     * returns 0 if the try block fails before counting.
     */
    public long insertLocations(@NonNull List<Location> locations, long alertTime, long offset) {
        long count = 0;

        try {
            // Opens a fresh connection on each call, which the finally block closes.
            open();

            if(database.isOpen()) {
                database.beginTransaction();

                // Compiled once and rebound for each location; the bind indexes follow this column
                // list.
                SQLiteStatement statement = database.compileStatement("insert into location_temp_table" +
                        " (alert_time, epoch_time, elapsed_nanos, latitude, longitude, altitude, speed, bearing, " +
                        "horizontal_accuracy, vertical_accuracy, speed_accuracy, bearing_accuracy, provider, offset" +
                        ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                try {
                    for (Location location : locations) {
                        statement.bindLong(1, alertTime);
                        statement.bindLong(2, location.getTime());
                        statement.bindLong(3, location.getElapsedRealtimeNanos());
                        statement.bindDouble(4, location.getLatitude());
                        statement.bindDouble(5, location.getLongitude());
                        statement.bindDouble(6, location.getAltitude());
                        statement.bindDouble(7, location.getSpeed());
                        statement.bindDouble(8, location.getBearing());
                        statement.bindDouble(9, location.getAccuracy());

                        // Vertical, speed and bearing accuracy are read only on API 26 (Android O)
                        // and above; on older devices 0.0 is stored, because those columns are not
                        // null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            statement.bindDouble(10, location.getVerticalAccuracyMeters());
                            statement.bindDouble(11, location.getSpeedAccuracyMetersPerSecond());
                            statement.bindDouble(12, location.getBearingAccuracyDegrees());
                        } else {
                            statement.bindDouble(10, 0.0);
                            statement.bindDouble(11, 0.0);
                            statement.bindDouble(12, 0.0);
                        }

                        statement.bindString(13, location.getProvider());
                        statement.bindLong(14, offset);

                        statement.executeInsert();
                        // Clears this location's values so none carry over into the next row.
                        statement.clearBindings();
                    }
                } finally {
                    statement.close();
                }

                database.setTransactionSuccessful();

                // Counted inside the still-open transaction on the same connection, so the rows
                // just inserted are included.
                count = DatabaseUtils.queryNumEntries(database, "location_temp_table");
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
                    // The transaction must end before the connection closes; if
                    // setTransactionSuccessful was skipped by an exception, every row of this
                    // batch is rolled back.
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
     * Returns all buffered locations, oldest first by epoch_time. Each becomes a ContainerLocation
     * built from, in this order, alert time, provider, epoch time, elapsed nanos, latitude through
     * bearing accuracy, and offset.
     */
    public List<ContainerLocation> getLocations() {
        List<ContainerLocation> locations = StringHelper.newTimedList();

        try {
            open();

            if(database.isOpen()) {
                Cursor cursor = database.query("location_temp_table", columnNames,
                        null, null, null, null, "epoch_time ASC");

                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // Speed, bearing and the accuracy columns are stored as doubles but read
                        // back with getFloat, matching the float values Location supplies for
                        // them.
                        ContainerLocation location = new ContainerLocation(
                                cursor.getLong(1), cursor.getString(13), cursor.getLong(2), cursor.getLong(3),
                                cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getFloat(7),
                                cursor.getFloat(8), cursor.getFloat(9), cursor.getFloat(10), cursor.getFloat(11),
                                cursor.getFloat(12), cursor.getLong(14));

                        locations.add(location);

                        cursor.moveToNext();
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    cursor.close();
                }
            }
        } catch (IllegalStateException e) {
            // database closed; whatever was read so far is returned
        } catch (SQLException e) {
            // ignored
        } catch (Exception e) {
            // ignored
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }

        return locations;
    }

    /**
     * Deletes every buffered row without a transaction, since a null where clause matches all
     * rows. Returns true when the delete ran without throwing, even on an already empty table;
     * returns false when opening or deleting failed.
     */
    public boolean clearLocations() {
        boolean success = false;
        try {
            open();

            if(database.isOpen()) {
                database.delete("location_temp_table", null, null);

                success = true;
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
                    database.close();
                }
            } catch (Exception e) {
                // ignored
            }
        }

        return success;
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
        // Runs only when the file is first created; the real columns are not null, which is why
        // insertLocations binds 0.0 for accuracies that older devices lack.
        database.execSQL("create table location_temp_table(_id integer primary key autoincrement, alert_time integer default 0, epoch_time integer default 0, elapsed_nanos integer default 0, latitude real not null, longitude real not null, altitude real not null, speed real not null, bearing real not null, horizontal_accuracy real not null, vertical_accuracy real not null, speed_accuracy real not null, bearing_accuracy real not null, provider text not null, offset integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops every buffered location and rebuilds the table, so raising the version passed to
        // super loses all unread rows.
        database.execSQL("DROP TABLE IF EXISTS location_temp_table");
        database.execSQL("create table location_temp_table(_id integer primary key autoincrement, alert_time integer default 0, epoch_time integer default 0, elapsed_nanos integer default 0, latitude real not null, longitude real not null, altitude real not null, speed real not null, bearing real not null, horizontal_accuracy real not null, vertical_accuracy real not null, speed_accuracy real not null, bearing_accuracy real not null, provider text not null, offset integer default 0);");
    }
}
