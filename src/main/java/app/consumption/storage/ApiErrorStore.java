/*
 * Keeps API errors as JSON text rows in one SQLCipher-encrypted table, each tagged with a
 * day-of-year number, and rebuilds them as APIError objects with Gson on read. The constructor
 * settles the database password once per process through the static sharedKey. Each public method
 * then opens the database with that password, runs one insert, query or delete, and closes it
 * again in a finally block. Every method assigns the shared database field before using it.
 * Exceptions are caught inside each method, so callers get an empty or partial list, no insert, or
 * false rather than a thrown error.
 */
package app.consumption.storage;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class ApiErrorStore extends SQLiteOpenHelper {
    /**
     * Shared by every ApiErrorStore instance in the process; it stays null until the first
     * constructor fills it, and later instances reuse it instead of calling AesCbcWithIntegrity
     * again.
     */
    public static String sharedKey;

    private static final String DATABASE_NAME = "api_error.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_API_ERROR = "api_error_table";
    private static final String COLUMN_ID = "_id";
    private static final String COL_DAY_OF_YEAR = "day_of_year";
    private static final String COL_ERROR_JSON = "serialised";

    public final String tag = ApiErrorStore.class.getSimpleName();

    /**
     * Passed to each getWritableDatabase or getReadableDatabase call, so every open uses the same
     * key.
     */
    public final String password;

    /**
     * The order here fixes the cursor indexes: the JSON column is read with getString(2) because
     * it is the third entry.
     */
    public static final String[] columns = {
            COLUMN_ID,
            COL_DAY_OF_YEAR,
            COL_ERROR_JSON,
    };

    /**
     * Reassigned by each method before use, so it holds whichever database handle was opened last.
     */
    public SQLiteDatabase database;

    public ApiErrorStore(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Only the first instance calls AesCbcWithIntegrity.a, taking the first field of its
        // result as a String; any later instance copies sharedKey.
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
     * Create table for API errors.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs when the encrypted file is first created by a get*Database call, not when the
        // constructor runs.
        db.execSQL(createTableFormat(TABLE_API_ERROR,COL_DAY_OF_YEAR,COL_ERROR_JSON));
    }

    /**
     * Create default table for json storage.
     */
    private static String createTableFormat(final String tableName,
                                            final String dayOfYearName,
                                            final String jsonName) {
        // With the constants used here this yields "create table api_error_table(_id integer
        // primary key autoincrement, day_of_year integer default 0, serialised text not null);".
        return "create table " +
                tableName + "(" +
                COLUMN_ID + " integer primary key autoincrement, " +
                dayOfYearName + " integer default 0, " +
                jsonName + " text not null);";
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Dropping and recreating discards all stored errors whenever DATABASE_VERSION is raised
        // above the version on disk.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_API_ERROR);
        onCreate(db);
    }

    /**
     * @param dayOfYear Day of year
     * @param error The error in serialised json
     */
    public void insertError(final int dayOfYear, @NonNull final String error) {
        try {
            // The caller must pass already serialised JSON; a row is added only if the database
            // opens and is open.
            database = getWritableDatabase(password);
            if(database.isOpen()) {
                SQLiteStatement statement = database.compileStatement(
                        "insert into " + TABLE_API_ERROR + " ("+
                                COL_DAY_OF_YEAR+ ", " +
                                COL_ERROR_JSON + ") " +
                                "values (?, ?)");
                try {
                    // Values are bound as parameters, so the JSON text is stored exactly as given.
                    statement.bindLong(1, dayOfYear);
                    statement.bindString(2, error);
                    statement.executeInsert();
                } finally {
                    statement.close();
                }
            }
        } catch (IllegalStateException ise) {
        } catch (SQLException sqle) {
        } catch (Exception ex) {
        } finally {
            // Runs after success or any caught failure, so the handle never stays open after an
            // insert attempt.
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
     * @return all stored errors.
     */
    public List<APIError> getAllErrors(){
        // Returned even when opening or reading fails, in which case it holds whatever rows were
        // parsed before the failure.
        final List<APIError> errors = StringHelper.newTimedList();
        try {
            database = getReadableDatabase(password);
            if(database.isOpen()) {
                Gson gson = new Gson();
                Cursor cursor = database.query(TABLE_API_ERROR, columns,
                        null, null, null, null, null);
                try {
                    // On an empty table moveToFirst leaves the cursor after the last row, so the
                    // loop body never runs and the list stays empty.
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        final String json = cursor.getString(2);
                        // If a row is not valid APIError JSON, Gson throws, the generic catch
                        // takes it, and the rows added before it are still returned.
                        errors.add(gson.fromJson(json, APIError.class));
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
        return errors;
    }
    /**
     * @param dayOfYear Only fetch errors for this day of year.
     * @return  The errors stored for that day.
     */
    public List<APIError> getErrorsForDay(final int dayOfYear){
        final List<APIError> errors = StringHelper.newTimedList();
        // For dayOfYear 42 this becomes "day_of_year = 42", matching only rows inserted with that
        // exact number.
        final String selection = COL_DAY_OF_YEAR + " = " + dayOfYear;
        try {
            database = getReadableDatabase(password);
            if(database.isOpen()) {
                Gson gson = new Gson();
                Cursor cursor = database.query(TABLE_API_ERROR, columns,
                        selection, null, null, null, null);
                try {
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        final String json = cursor.getString(2);
                        errors.add(gson.fromJson(json, APIError.class));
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
        return errors;
    }
    /**
     * Delete all errors.
     */
    public boolean deleteAll() {
        try {
            // Returns true whenever the delete runs on an open database, even if the table was
            // already empty; false means the database did not open or threw.
            database = getWritableDatabase(password);
            if (database.isOpen()) {
                database.delete(TABLE_API_ERROR, null, null);
                // The finally block still runs before this value reaches the caller, so the handle
                // is closed either way.
                return true;
            } else {
                return false;
            }
        } catch (IllegalStateException ise) {
            return false;
        } catch (SQLException sqle) {
            return false;
        } catch (Exception ex) {
            return false;
        }
        finally {
            try {
                if(database != null ) {
                    if (database.isOpen()) {
                        database.close();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
