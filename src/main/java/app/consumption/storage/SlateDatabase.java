package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.serialisable.slate.RetrofitSlate;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.List;

import app.journey.model.Slate;
import app.text.StringHelper;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Encrypted SQLCipher store of slates. Each public query method opens the database and closes it
 * again before returning. Failures are swallowed and show up only as an empty or partial list, 0
 * or false. A row's state is held by sl_queued and sl_sent: pending is (0,0), queued is (1,0) and
 * sent is (0,1).
 */
public class SlateDatabase extends SQLiteOpenHelper {
  private final static String DATABASE_NAME = "slate_serialised.db";
  private final static int DATABASE_VERSION = 3;

  /**
   * Shared by all instances in the process, so the key is fetched only for the first instance and
   * reused afterwards.
   */
  public static String cachedKey;
  public final String tag = SlateDatabase.class.getSimpleName();
  public SQLiteDatabase db;
  public final String encryptionKey;

  private final static String TABLE_NAME = "slate_serialised_table";
  private final static String COLUMN_ID = "_id";
  private final static String COLUMN_SLATE_ID = "slate_id";
  private final static String COLUMN_DURATION = "duration";
  private final static String COLUMN_DISTANCE = "distance";
  private final static String COLUMN_SEQUENCE = "walking_distance";
  private final static String COLUMN_GEOFENCE_COUNT = "geofence_count";
  private final static String COLUMN_SERIALISED = "serialised";
  private final static String COLUMN_START = "timestamp";
  private final static String COLUMN_OFFSET = "offset";
  private final static String COLUMN_QUEUED = "sl_queued";
  private final static String COLUMN_SENT = "sl_sent";
  /**
   * Read methods take cursor columns by their index in this array, so reordering or inserting
   * entries shifts every c.getX(n) call below.
   */
  public final static String[] columns = {COLUMN_ID,
                                         COLUMN_SLATE_ID,
                                         COLUMN_DURATION,
                                         COLUMN_DISTANCE,
                                         COLUMN_SEQUENCE,
                                         COLUMN_GEOFENCE_COUNT,
                                         COLUMN_SERIALISED,
                                         COLUMN_START,
                                         COLUMN_OFFSET,
                                         COLUMN_QUEUED,
                                         COLUMN_SENT};

  public SlateDatabase(@NonNull final Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    if (cachedKey == null) {
      this.encryptionKey = (String) AesCbcWithIntegrity.a(context).first;
      cachedKey = encryptionKey;
    } else {
      this.encryptionKey = cachedKey;
    }
    context.getDatabasePath(DATABASE_NAME).getPath();
  }

  public void openDatabase() {
    // SQLCipher needs the same key on every open; a different key cannot read a file already
    // written with this one.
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
    sqLiteDatabase.execSQL("create table "
                           + TABLE_NAME
                           + "("
                           + COLUMN_ID
                           + " integer primary key autoincrement, "
                           + COLUMN_SLATE_ID
                           + " text not null, "
                           + COLUMN_DURATION
                           + " integer default 0, "
                           + COLUMN_DISTANCE
                           + " integer default 0, "
                           + COLUMN_SEQUENCE
                           + " integer default 0, "
                           + COLUMN_GEOFENCE_COUNT
                           + " integer default 0, "
                           + COLUMN_SERIALISED
                           + " text not null, "
                           + COLUMN_START
                           + " integer default 0, "
                           + COLUMN_OFFSET
                           + " integer default 0, "
                           + COLUMN_QUEUED
                           + " integer default 0, "
                           + COLUMN_SENT
                           + " integer default 0);");
  }

  /**
   * Any version change drops the table and recreates it, so all stored slates, including queued
   * and unsent ones, are lost.
   */
  @Override
  public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
                        final int newVersion) {
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(database);
  }

  public List<Slate> getSlatesBetween(final long start, final long end) {
    final List<Slate> slates = StringHelper.newTimedList();
    // BETWEEN includes both bounds, so a slate whose timestamp equals start or end is returned.
    // Results come back in ascending timestamp order.
    final String whereClause = COLUMN_START + " BETWEEN " + start + " AND " + end;
    try {
      openDatabase();
      if (db.isOpen()) {
        final Cursor c = db.query(TABLE_NAME, columns, whereClause, null, null, null, COLUMN_START);
        try {
          c.moveToFirst();
          while (!c.isAfterLast()) {
            // Indices follow the columns array: 1 is slate_id, 2 duration, 3 distance, through 8
            // offset. _id and the two status columns are not read.
            slates.add(new Slate(c.getString(1), c.getLong(2), c.getInt(3), c.getInt(4),
                                 c.getInt(5), c.getString(6), c.getLong(7), c.getLong(8)));
            c.moveToNext();
          }
        } finally {
          c.close();
        }
      }
    } catch (final IllegalStateException ise){
      // The database is closed below, the slates read so far are returned.
    } catch (final SQLException sqle) {
      // The database is closed below, the slates read so far are returned.
    } catch (final Exception e) {
      // The database is closed below, the slates read so far are returned.
    } finally {
      try {
        // If db was never assigned because openDatabase threw on the first call, this throws and
        // the catch below swallows it.
        if (db.isOpen()) {
          db.close();
        }
      } catch (final Exception e){
        // Failed to close a broken db, just ignore really.
      }
    }
    return slates;
  }

  /**
   * All slates go in one transaction, so either every row is stored or none is. The result is the
   * table's total row count, not the number inserted: with 5 rows stored and 3 inserted it returns
   * 8. An empty list returns the current count, and any failure returns 0.
   */
  public long insertSlates(@NonNull final List<Slate> slates) {
    long size = 0;
    try {
      openDatabase();
      if (db.isOpen()) {
        db.beginTransaction();
        final String insertSql =
            "insert into " + TABLE_NAME + " (" + COLUMN_SLATE_ID + ", " + COLUMN_DURATION +
            ", " + COLUMN_DISTANCE + ", " + COLUMN_SEQUENCE + ", " + COLUMN_GEOFENCE_COUNT +
            ", " + COLUMN_SERIALISED + ", " + COLUMN_START + ", " + COLUMN_OFFSET + ", " +
            COLUMN_QUEUED + ", " + COLUMN_SENT + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One compiled statement is reused for every row. clearBindings after each insert keeps
        // one slate's values from carrying into the next.
        final SQLiteStatement statement = db.compileStatement(insertSql);
        try {
          for (final Slate slate : slates) {
            statement.bindString(1, slate.slateId);
            statement.bindLong(2, slate.duration);
            statement.bindLong(3, slate.distance);
            statement.bindLong(4, slate.sequence);
            statement.bindLong(5, slate.geofenceCount);
            statement.bindString(6, slate.serialised);
            statement.bindLong(7, slate.timestamp);
            statement.bindLong(8, slate.offset);
            statement.bindDouble(9, 0);
            statement.bindDouble(10, 0);
            statement.executeInsert();
            statement.clearBindings();
          }
        } finally {
          statement.close();
        }
        db.setTransactionSuccessful();
        // Counted inside the still-open transaction, so the rows just inserted are included.
        size = DatabaseUtils.queryNumEntries(db, TABLE_NAME);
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
          // endTransaction must run before close. Without setTransactionSuccessful it rolls back
          // everything done in this call.
          db.endTransaction();
          db.close();
        }
      } catch (final Exception e){
        // Failed to close a broken db, just ignore really.
      }
    }
    return size;
  }

  public int deleteOlderThan(final long timestamp) {
    int deleted = 0;
    try {
      openDatabase();
      if (db.isOpen()) {
        db.beginTransaction();
        // Strict less-than, so a slate whose timestamp equals the argument is kept.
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
    return deleted;
  }

  /**
   * Returns every pending slate parsed from its JSON and marks those rows queued in the same
   * transaction. A second call therefore returns nothing new until updateSentStatus resets them.
   * If parsing a row throws, the transaction rolls back and no row is marked, but the slates
   * parsed before it are still returned.
   */
  public List<RetrofitSlate> dequeueSlates() {
    final List<RetrofitSlate> slates = StringHelper.newTimedList();
    try {
      openDatabase();
      if (db.isOpen()) {
        db.beginTransaction();
        final Cursor c =
            db.query(TABLE_NAME, columns, COLUMN_QUEUED + " = 0 AND " + COLUMN_SENT + " = 0",
                     null, null, null, null);
        final Gson gson = new Gson();
        try {
          c.moveToFirst();
          while (!c.isAfterLast()) {
            final RetrofitSlate slate = gson.fromJson(c.getString(6), RetrofitSlate.class);
            // The returned object carries the row's slate_id, whatever the JSON held.
            slate.setSlateId(c.getString(1));
            slates.add(slate);
            c.moveToNext();
          }
        } finally {
          c.close();
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_QUEUED, 1);
        // Same predicate as the query above, so inside the transaction it marks exactly the rows
        // just read.
        db.update(TABLE_NAME, values, COLUMN_QUEUED + " = 0 AND " + COLUMN_SENT + " = 0", null);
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
    return slates;
  }

  /**
   * Deletes every row but keeps the table. Returns true only if the delete ran without throwing.
   */
  public boolean clearAndClose() {
    boolean cleared = false;
    try {
      openDatabase();
      if (db.isOpen()) {
        db.delete(TABLE_NAME, null, null);
        cleared = true;
      }
    } catch (final IllegalStateException ise){
      // The database is closed below.
    } catch (final SQLException sqle) {
      // The database is closed below.
    } catch (final Exception e) {
      // The database is closed below.
    } finally {
      try {
        if (db.isOpen()) {
          db.close();
        }
      } catch (final Exception e){
        // Failed to close a broken db, just ignore really.
      }
    }
    return cleared;
  }

  public long countUnsent() {
    long amount = 0;
    try {
      openDatabase();
      if (db.isOpen()) {
        // Uses the same predicate as dequeueSlates, so queued and sent rows are not counted.
        amount = DatabaseUtils.longForQuery(db,
                                            "select count(*) from " + TABLE_NAME + " where " +
                                            COLUMN_QUEUED + " = 0 AND " + COLUMN_SENT + " = 0",
                                            null);
      }
    } catch (final IllegalStateException ise){
      // The database is closed below.
    } catch (final SQLException sqle) {
      // The database is closed below.
    } catch (final Exception e) {
      // The database is closed below.
    } finally {
      try {
        if (db.isOpen()) {
          db.close();
        }
      } catch (final Exception e){
        // Failed to close a broken db, just ignore really.
      }
    }
    return amount;
  }

  /**
   * Takes the given slates out of the queued state. True marks them sent; false returns them to
   * pending for the next dequeueSlates. Rows are matched by slate_id, so every row with a listed
   * id is updated and the result can exceed the list size. Returns 0 on failure.
   */
  public final int updateSentStatus(@NonNull final List<RetrofitSlate> slates, final boolean status) {
    int amount = 0;
    try {
      openDatabase();
      if (db.isOpen()) {
        db.beginTransaction();
        final int slateCount = slates.size();
        // One update per slate, so any number of slates can be settled in this transaction.
        final String whereClause = COLUMN_SLATE_ID + " = ?";
        final String[] whereArgs = new String[slateCount];
        for (int i = 0; i < slateCount; i++) {
          whereArgs[i] = slates.get(i).getSlateId();
        }
        final ContentValues values = new ContentValues();
        values.put(COLUMN_QUEUED, 0);
        values.put(COLUMN_SENT, status ? 1 : 0);
        int updated = 0;
        for (int i = 0; i < slateCount; i++) {
          updated += db.update(TABLE_NAME, values, whereClause, new String[]{whereArgs[i]});
        }
        amount = updated;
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
    return amount;
  }
}
