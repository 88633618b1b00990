package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import app.analytics.model.ContainerAnalyticsCount;

/**
 * Encrypted SQLCipher store of per-day counters. It holds one row per day_of_year, with one
 * integer column per counter. Each public method opens the database, does its work and closes it
 * again in finally.
 */
public class AnalyticsCountsHelper extends SQLiteOpenHelper {
    /**
     * Static, so the key is fetched once per process and shared by every instance of this helper.
     */
    public static String cachedKey;
    public final String password;
    public final String tag = AnalyticsCountsHelper.class.getSimpleName();
    /**
     * The order matters because loadCounts reads by position: index 0 is _id, 1 is day_of_year,
     * and 2 to 12 are the counters in the order listed here.
     */
    public static final String[] columns = {
            "_id",
            "day_of_year",
            "count_auth",
            "count_config",
            "count_decimation",
            "count_poi",
            "count_schedule_failed",
            "count_connectivity_schedule_failed",
            "count_activity_schedule_failed",
            "count_device_schedule_failed",
            "count_location",
            "count_activity",
            "count_geofence" };

    public SQLiteDatabase database;

    public AnalyticsCountsHelper(@NonNull Context context) {
        // Raising this version number runs onUpgrade, which discards every stored count.
        super(context, "analytics_counts.db", null,
                3);
        // Only the first construction in a process calls AesCbcWithIntegrity.a and takes its first
        // value; later instances reuse the cached string.
        if (cachedKey == null) {
            password = AesCbcWithIntegrity.a(context).first;
            cachedKey = password;
        } else {
            password = cachedKey;
        }

        final String path = context.getDatabasePath("analytics_counts.db").getPath();
    }

    @Override
    public void close() {
        // database is only assigned inside the count methods, so it stays null until one of them
        // has run.
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table analytics_counts_table(_id integer primary key autoincrement, day_of_year integer default 0, count_auth integer default 0, count_config integer default 0, count_decimation integer default 0, count_poi integer default 0, count_schedule_failed integer default 0, count_connectivity_schedule_failed integer default 0, count_activity_schedule_failed integer default 0, count_device_schedule_failed integer default 0, count_location integer default 0, count_activity integer default 0, count_geofence integer default 0);");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing rows are dropped rather than migrated, so this statement must stay identical to
        // the one in onCreate.
        db.execSQL("DROP TABLE IF EXISTS analytics_counts_table");
        db.execSQL("create table analytics_counts_table(_id integer primary key autoincrement, day_of_year integer default 0, count_auth integer default 0, count_config integer default 0, count_decimation integer default 0, count_poi integer default 0, count_schedule_failed integer default 0, count_connectivity_schedule_failed integer default 0, count_activity_schedule_failed integer default 0, count_device_schedule_failed integer default 0, count_location integer default 0, count_activity integer default 0, count_geofence integer default 0);");
    }

    /**
     * Adds one to columnName in the row for dayOfTheYear, creating that row when none exists.
     * columnName must be one of the count_ names in columns.
     */
    public void incrementCount(int dayOfTheYear, @NonNull String columnName) {

        final String where = "day_of_year = " + dayOfTheYear;

        try {
            database = getWritableDatabase(password);
            if (database.isOpen()) {
                Cursor cursor = database.query("analytics_counts_table", columns,
                        where, null, null, null, null);

                // Only the first row for the day is read and updated.
                if (cursor.moveToFirst()) {
                    // Update the existing record.
                    final long id = cursor.getLong(0);
                    final String whereID =
                            "_id = " + id;

                    ContentValues values = new ContentValues();
                    // Reads the current value by name and writes it back plus one, so 4 becomes 5.
                    // Only this column is put in values, so the other counters keep their stored
                    // values.
                    values.put(columnName, cursor.getInt(
                            cursor.getColumnIndex(columnName)) + 1);
                    // The value has already been copied, so the cursor can be closed before the
                    // update runs.
                    cursor.close();

                    int count = database.update("analytics_counts_table",
                            values, whereID, null);
                } else {
                    // Create new record...
                    cursor.close();

                    // _id is left out so that autoincrement assigns it.
                    String INSERT = "insert into analytics_counts_table (day_of_year, count_auth, count_config, count_decimation, count_poi, count_schedule_failed, count_connectivity_schedule_failed, count_activity_schedule_failed, count_device_schedule_failed, count_location, count_activity, count_geofence) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    final SQLiteStatement statement = database.compileStatement(INSERT);

                    statement.bindLong(1, dayOfTheYear);

                    // Parameter n is the counter column n-2 positions after day_of_year: 2 is
                    // count_auth and 12 is count_geofence, matching the column list in INSERT.
                    // Only the matching parameter is bound, and SQLite treats the unbound ones as
                    // NULL. A name not listed here matches no case, so the new row gets no counter
                    // set.
                    switch (columnName) {
                        case "count_auth":
                            statement.bindLong(2, 1);
                            break;
                        case "count_config":
                            statement.bindLong(3, 1);
                            break;
                        case "count_decimation":
                            statement.bindLong(4, 1);
                            break;
                        case "count_poi":
                            statement.bindLong(5, 1);
                            break;
                        case "count_schedule_failed":
                            statement.bindLong(6, 1);
                            break;
                        case "count_connectivity_schedule_failed":
                            statement.bindLong(7, 1);
                            break;
                        case "count_activity_schedule_failed":
                            statement.bindLong(8, 1);
                            break;
                        case "count_device_schedule_failed":
                            statement.bindLong(9, 1);
                            break;
                        case "count_location":
                            statement.bindLong(10, 1);
                            break;
                        case "count_activity":
                            statement.bindLong(11, 1);
                            break;
                        case "count_geofence":
                            statement.bindLong(12, 1);
                            break;
                    }

                    try {
                        statement.executeInsert();
                    } finally {
                        statement.close();
                    }
                }
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException e) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            // Runs on every path, including after a swallowed exception, so no connection stays
            // open after the call.
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception ex) {
                // close failures are ignored
            }
        }
    }

    /**
     * Works like incrementCount but adds countToAdd. A stored 4 with countToAdd 3 becomes 7, and a
     * new row starts at countToAdd. A negative countToAdd lowers the counter. The Java int sum
     * wraps on overflow before it is written.
     */
    public void addToCount(int dayOfTheYear, int countToAdd, @NonNull String columnName) {

        final String where = "day_of_year = " + dayOfTheYear;

        try {
            database = getWritableDatabase(password);
            if (database.isOpen()) {
                Cursor cursor = database.query("analytics_counts_table", columns,
                        where, null, null, null, null);

                if (cursor.moveToFirst()) {
                    // Update the existing record.
                    final long id = cursor.getLong(0);
                    final String whereID =
                            "_id = " + id;

                    ContentValues values = new ContentValues();
                    // Only this column is written, so the other counters in the row keep their
                    // values.
                    values.put(columnName, cursor.getInt(
                            cursor.getColumnIndex(columnName)) + countToAdd);
                    cursor.close();

                    int count = database.update("analytics_counts_table",
                            values, whereID, null);
                } else {
                    // Create new record...
                    cursor.close();

                    String INSERT = "insert into analytics_counts_table (day_of_year, count_auth, count_config, count_decimation, count_poi, count_schedule_failed, count_connectivity_schedule_failed, count_activity_schedule_failed, count_device_schedule_failed, count_location, count_activity, count_geofence) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    final SQLiteStatement statement = database.compileStatement(INSERT);


                    statement.bindLong(1, dayOfTheYear);

                    // Uses the same parameter-to-column mapping as incrementCount.
                    switch (columnName) {
                        case "count_auth":
                            statement.bindLong(2, countToAdd);
                            break;
                        case "count_config":
                            statement.bindLong(3, countToAdd);
                            break;
                        case "count_decimation":
                            statement.bindLong(4, countToAdd);
                            break;
                        case "count_poi":
                            statement.bindLong(5, countToAdd);
                            break;
                        case "count_schedule_failed":
                            statement.bindLong(6, countToAdd);
                            break;
                        case "count_connectivity_schedule_failed":
                            statement.bindLong(7, countToAdd);
                            break;
                        case "count_activity_schedule_failed":
                            statement.bindLong(8, countToAdd);
                            break;
                        case "count_device_schedule_failed":
                            statement.bindLong(9, countToAdd);
                            break;
                        case "count_location":
                            statement.bindLong(10, countToAdd);
                            break;
                        case "count_activity":
                            statement.bindLong(11, countToAdd);
                            break;
                        case "count_geofence":
                            statement.bindLong(12, countToAdd);
                            break;
                    }

                    try {
                        statement.executeInsert();
                    } finally {
                        statement.close();
                    }
                }
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException e) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception ex) {
                // close failures are ignored
            }
        }
    }



    /**
     * Returns the counts for dayOfTheYear. When no row exists or any error is swallowed, the
     * fields keep whatever the ContainerAnalyticsCount constructor set.
     */
    public ContainerAnalyticsCount loadCounts(int dayOfTheYear) {
        final ContainerAnalyticsCount counts = new ContainerAnalyticsCount(dayOfTheYear);

        final String where = "day_of_year = " + dayOfTheYear;

        try {
            database = getReadableDatabase(password);
            if (database.isOpen()) {
                Cursor cursor = database.query("analytics_counts_table", columns,
                        where, null, null, null, null);

                if (cursor.moveToFirst()) {
                    // if cursor returned (moveToFirst finds first row), we read data...
                    counts.authFailCount = cursor.getInt(2);
                    counts.configCount = cursor.getInt(3);
                    counts.decimationCount = cursor.getInt(4);
                    counts.poiCount = cursor.getInt(5);
                    counts.scheduleFailed = cursor.getInt(6);
                    counts.connectivityScheduleFailed = cursor.getInt(7);
                    counts.activityScheduleFailed = cursor.getInt(8);
                    counts.deviceScheduleFailed = cursor.getInt(9);
                    counts.locationCount = cursor.getInt(10);
                    counts.activityCount = cursor.getInt(11);
                    counts.geofenceCount = cursor.getInt(12);
                }

                cursor.close();
            }
        } catch (IllegalStateException e) {
            // ignored, the database is closed below
        } catch (SQLException e) {
            // ignored, the database is closed below
        } catch (Exception e) {
            // ignored, the database is closed below
        } finally {
            // Closes the connection on every path, so the returned container never depends on an
            // open database.
            try {
                if (database.isOpen()) {
                    database.close();
                }
            } catch (Exception ex) {
                // close failures are ignored
            }
        }

        return counts;
    }

}
