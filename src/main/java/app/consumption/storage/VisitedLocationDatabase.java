/*
 * Keeps visited locations in an SQLCipher-encrypted table, each row holding a text id,
 * coordinates, start and end epoch times, local copies of those times shifted by an offset, and a
 * duration. The encryption key is fetched once and shared through a static field by every
 * instance. updateLatestEnd and insertVisitedLocation work on whatever handle is already in db and
 * leave it open, so openDatabase must be called before them. getLocationsBefore and
 * deleteStartedBefore open their own handle into db and close it when done. Failures are
 * swallowed, and callers get empty, partial or zero results.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.List;

import app.journey.model.VisitedLocation;
import app.text.StringHelper;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class VisitedLocationDatabase extends SQLiteOpenHelper {
  private final static String DATABASE_NAME = "visited_location.db";
  private final static int DATABASE_VERSION = 1;

  /**
   * Set by the first constructor call; later instances reuse it and skip AesCbcWithIntegrity.a.
   */
  public static String cachedKey;
  public final String tag = VisitedLocationDatabase.class.getSimpleName();
  public SQLiteDatabase db;
  public final String encryptionKey;

  private final static String TABLE_NAME = "visited_location_table";
  private final static String COLUMN_ID = "_id";
  private final static String COLUMN_VISITED_ID = "visited_location_id";
  private final static String COLUMN_LATITUDE = "latitude";
  private final static String COLUMN_LONGITUDE = "longitude";
  private final static String COLUMN_START = "start";
  private final static String COLUMN_START_LOCAL = "start_local";
  private final static String COLUMN_END = "end";
  private final static String COLUMN_END_LOCAL = "end_local";
  private final static String COLUMN_OFFSET = "offset";
  private final static String COLUMN_DURATION = "duration";
  /**
   * Cursor reads below use positions in this array: 1 id, 2 latitude, 3 longitude, 4 start, 5 end,
   * 6 offset, 9 duration.
   */
  public final static String[] columns = {COLUMN_ID,
                                           COLUMN_VISITED_ID,
                                           COLUMN_LATITUDE,
                                           COLUMN_LONGITUDE,
                                           COLUMN_START,
                                           COLUMN_END,
                                           COLUMN_OFFSET,
                                           COLUMN_START_LOCAL,
                                           COLUMN_END_LOCAL,
                                           COLUMN_DURATION};

  public VisitedLocationDatabase(@NonNull final Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    if (cachedKey == null) {
      // The key is the first element of the pair that call returns.
      this.encryptionKey = (String) AesCbcWithIntegrity.a(context).first;
      cachedKey = encryptionKey;
    } else {
      this.encryptionKey = cachedKey;
    }
    context.getDatabasePath(DATABASE_NAME).getPath();
  }

  public void openDatabase() {
    // The first open with the key runs onCreate, or onUpgrade when the stored version is older.
    db = getWritableDatabase(encryptionKey);
  }

  @Override
  public void close() {
    if (db != null) {
      db.close();
    }
  }

  @Override
  public void onCreate(final SQLiteDatabase sqLiteDatabase) {
    // Local columns are filled by callers, not by the table; a row inserted without them keeps 0.
    sqLiteDatabase.execSQL(
        "create table " + TABLE_NAME + "(" + COLUMN_ID
        + " integer primary key autoincrement, " + COLUMN_VISITED_ID + " text not null, " +
        COLUMN_LATITUDE + " real not null, " + COLUMN_LONGITUDE + " real not null, " +
        COLUMN_START + " integer default 0, " + COLUMN_END
        + " integer default 0, " +
        COLUMN_OFFSET + " integer default 0, " + COLUMN_START_LOCAL
        + " integer default 0, " +
        COLUMN_END_LOCAL + " integer default 0, " + COLUMN_DURATION
        + " integer " +
        "default 0);");
  }

  // Uses the already opened database; moves the end of the latest visited location.
  public void updateLatestEnd(final long end, final long offset) {
    try {
      if (db.isOpen()) {
        // Sorting by end descending with a limit of 1 picks the row that ends latest.
        final Cursor c =
            db.query(TABLE_NAME, columns, null, null, null, null, COLUMN_END + " DESC", "1");
        if (c.moveToFirst()) {
          final ContentValues values = new ContentValues();
          values.put(COLUMN_END, end);
          // With end 1000 and offset 3600 the local end becomes 4600.
          values.put(COLUMN_END_LOCAL, end + offset);
          // The match is on the picked row's id through LIKE, so every row whose id matches that
          // pattern is moved, not only the picked row.
          db.update(TABLE_NAME, values, COLUMN_VISITED_ID + " LIKE ?",
                    new String[]{c.getString(1)});
        }
        // Closing the cursor here leaves db open for the caller.
        c.close();
      }
    } catch (final Exception e) {
      // Ignored, the update is skipped.
    }
  }

  // Uses the already opened database and leaves it open.
  public void insertVisitedLocation(@NonNull final VisitedLocation visitedLocation) {
    try {
      if (db.isOpen()) {
        // endTransaction in the finally block commits only when setTransactionSuccessful was
        // reached; otherwise the insert is rolled back.
        db.beginTransaction();
        final ContentValues values = new ContentValues();
        values.put(COLUMN_VISITED_ID, visitedLocation.visitedLocationId);
        values.put(COLUMN_LATITUDE, visitedLocation.latitude);
        values.put(COLUMN_LONGITUDE, visitedLocation.longitude);
        values.put(COLUMN_START, visitedLocation.startTimeEpoch);
        values.put(COLUMN_END, visitedLocation.endTimeEpoch);
        values.put(COLUMN_OFFSET, visitedLocation.offset);
        // Local start is epoch plus offset, e.g. start 1000 and offset 3600 store 4600; the local
        // end is derived the same way.
        values.put(COLUMN_START_LOCAL, visitedLocation.startTimeEpoch + visitedLocation.offset);
        values.put(COLUMN_END_LOCAL, visitedLocation.endTimeEpoch + visitedLocation.offset);
        values.put(COLUMN_DURATION, visitedLocation.duration);
        db.insert(TABLE_NAME, null, values);
        db.setTransactionSuccessful();
      }
    } catch (final IllegalStateException ise){
      // The transaction is ended below.
    } catch (final SQLException sqle) {
      // The transaction is ended below.
    } catch (final Exception e) {
      // The transaction is ended below.
    } finally {
      // Only the transaction is ended here; db stays open for further inserts or updates.
      try {
        if (db.isOpen()) {
          db.endTransaction();
        }
      } catch (final Exception e){
        // Failed to end the transaction on a broken db, just ignore really.
      }
    }
  }

  public List<VisitedLocation> getLocationsBefore(final long timestamp) {
    final List<VisitedLocation> locations = StringHelper.newTimedList();
    final String whereClause = COLUMN_START + " < " + timestamp;
    try {
      // This replaces the handle in db, and the finally block closes it, so updateLatestEnd and
      // insertVisitedLocation need openDatabase again after this call.
      db = getReadableDatabase(encryptionKey);
      if (db.isOpen()) {
        final Cursor c =
            db.query(TABLE_NAME, columns, whereClause, null, null, null, COLUMN_START + " ASC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
          // Arguments go in the order id, latitude, longitude, start, end, duration, offset; the
          // local-time columns are not read back.
          locations.add(new VisitedLocation(c.getString(1), c.getDouble(2),
              c.getDouble(3),
              c.getLong(4),
              c.getLong(5),
              c.getLong(9),
              c.getLong(6)));
          c.moveToNext();
        }
        c.close();
      }
    } catch (final IllegalStateException ise){
      // The database is closed below, the locations read so far are returned.
    } catch (final SQLException sqle) {
      // The database is closed below, the locations read so far are returned.
    } catch (final Exception e) {
      // The database is closed below, the locations read so far are returned.
    } finally {
      try {
        if (db.isOpen()) {
          db.close();
        }
      } catch (final Exception e){
        // Failed to close a broken db, just ignore really.
      }
    }
    return locations;
  }

  public int deleteStartedBefore(final long timestamp) {
    int deleted = 0;
    try {
      // As in getLocationsBefore, db is replaced by a handle that is closed before returning.
      db = getWritableDatabase(encryptionKey);
      if (db.isOpen()) {
        db.beginTransaction();
        // The comparison is strict: with timestamp 5000, a row starting at 4999 is deleted and one
        // starting at 5000 is kept.
        final String whereClause = COLUMN_START + " < " + timestamp;
        deleted = db.delete(TABLE_NAME, whereClause, null);
        db.setTransactionSuccessful();
      }
    } catch (final IllegalStateException ise){
      // The transaction is ended and the database closed below.
    } catch (final SQLException sqle) {
      // The transaction is ended and the database closed below.
    } catch (final Exception e) {
      // The transaction is ended and the database closed below.
    } finally {
      try {
        if (db.isOpen()) {
          db.endTransaction();
          db.close();
        }
      } catch (final Exception e){
        // Failed to close a broken db, just ignore really.
      }
    }
    // Stays 0 when opening or deleting fails, since the rollback in finally undoes any partial
    // delete.
    return deleted;
  }

  @Override
  public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    // Any version change drops the table and every stored location with it before recreating it
    // empty.
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(database);
  }
}
