/*
 * Stores schedules in an SQLCipher-encrypted SQLite table and moves each row through unsent,
 * queued and sent states. insertSchedule adds rows as unsent. takeQueuedSchedules reads the unsent
 * rows of one type, turns each row's stored JSON into a RetrofitSchedule, and marks those rows
 * queued in the same transaction. setSentState then clears the queued flag and records whether
 * each schedule was sent. Each public data method opens the database through ensureOpen and closes
 * it before returning, so the methods need no call order between them.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import app.schedule.model.ContainerSchedule;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.serialisable.schedule.RetrofitSchedule;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleStore extends SQLiteOpenHelper {

  /**
   * Shared by every instance in the process, so the passphrase is looked up only by the first
   * constructor call and reused after that.
   */
  public static String cachedKey;

  public final String tag = ScheduleStore.class.getSimpleName();
  public final String encryptionKey;
  /**
   * Set by ensureOpen and closed again at the end of each data method, so it is only open during
   * one of those calls.
   */
  public SQLiteDatabase database;

  public ScheduleStore(@NonNull final Context context) {
    // Database version 1. Raising it runs onUpgrade, which drops and recreates the table.
    super(context, "norrilor_schedule.db", null, 1);
    if (cachedKey == null) {
      encryptionKey = AesCbcWithIntegrity.a(context).first;
      cachedKey = encryptionKey;
    } else {
      encryptionKey = cachedKey;
    }
    context.getDatabasePath("norrilor_schedule.db").getPath();
  }

  /**
   * Opens the encrypted file with the shared passphrase. On first use the helper also runs
   * onCreate. Each data method calls this first and then closes the handle in its finally block.
   */
  public void ensureOpen() {
    this.database = getWritableDatabase(encryptionKey);
  }

  /**
   * Closes only the handle held in database. If ensureOpen was never called, this does nothing.
   */
  @Override public void close() {
    if (this.database != null) {
      this.database.close();
    }
  }

  @Override public void onCreate(final SQLiteDatabase database) {
    database.execSQL(TableScheduleInformation.CREATE_TABLE);
  }

  /**
   * Any version change drops the table with all its rows and recreates it empty. No data is
   * migrated.
   */
  @Override
  public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    database.execSQL(TableScheduleInformation.DROP_TABLE);
    database.execSQL(TableScheduleInformation.CREATE_TABLE);
  }

  /**
   * Returns the total number of rows in the table after the insert, not the new row id. For
   * example, inserting into a table of 4 rows returns 5. On any exception it returns 0, or the
   * count if the failure came after counting.
   */
  public long insertSchedule(@NonNull final ContainerSchedule schedule) {
    long scheduleCount = 0;

    try {
      ensureOpen();

      if (database.isOpen()) {
        final SQLiteStatement statement = this.database
            .compileStatement(TableScheduleInformation.INSERT_STATEMENT);

        try {
          // Placeholders 1 to 7 follow the column order written in INSERT_STATEMENT.
          statement.bindString(1, schedule.scheduleId);
          statement.bindString(2, schedule.serialised);
          statement.bindLong(3, schedule.timestamp);
          statement.bindLong(4, schedule.offset);
          // Queued and sent both start at 0, so a new row counts as unsent for countUnsent and
          // takeQueuedSchedules.
          statement.bindDouble(5, 0L);
          statement.bindDouble(6, 0L);
          statement.bindDouble(7, schedule.type);

          statement.executeInsert();
        } finally {
          statement.close();
        }

        scheduleCount = DatabaseUtils.queryNumEntries(this.database,
            TableScheduleInformation.TABLE_NAME);
      }
    } catch (IllegalStateException e) {
    } catch (SQLException e) {
    } catch (Exception e) {
    } finally {
      try {
        if (database.isOpen()) {
          this.database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return scheduleCount;
  }

  /**
   * Counts rows of every type whose queued and sent flags are both 0. It returns 0 if the database
   * cannot be opened or the query throws.
   */
  public long countUnsent() {
    long scheduleCount = 0;

    try {
      ensureOpen();
      if (database.isOpen()) {
        scheduleCount = DatabaseUtils.longForQuery(
            this.database,
            "select count(*) from " + TableScheduleInformation.TABLE_NAME + " where " + TableScheduleInformation.COLUMN_QUEUED + " = 0 AND " + TableScheduleInformation.COLUMN_SENT + " = 0",
            null
        );
      }
    } catch (IllegalStateException e) {
    } catch (SQLException e) {
    } catch (Exception e) {
    } finally {
      try {
        if (database.isOpen()) {
          this.database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return scheduleCount;
  }

  /**
   * Returns the unsent rows of one type as RetrofitSchedules and flags them queued, so a second
   * call returns none of them until setSentState clears the flag. If an exception escapes before
   * setTransactionSuccessful, endTransaction rolls the queued flags back, and the list holds
   * whatever was added before the failure.
   */
  public List<RetrofitSchedule> takeQueuedSchedules(int scheduleType) {
    final List<RetrofitSchedule> schedules = StringHelper.newTimedList();
    Cursor cursor = null;

    try {
      ensureOpen();
      if (database.isOpen()) {
        database.beginTransaction();

        // The same clause drives both the query and the queued update below, so the rows marked
        // are exactly the rows that were read.
        final String whereClause =
            TableScheduleInformation.COLUMN_QUEUED + " = 0 AND " +
                TableScheduleInformation.COLUMN_SENT + " = 0 AND " +
                TableScheduleInformation.COLUMN_TYPE + " = " + scheduleType;

        cursor = database
            .query(TableScheduleInformation.TABLE_NAME,
                TableScheduleInformation.ALL_COLUMNS, whereClause, null, null, null, null);

        final Gson gson = new Gson();

        // Column indices follow ALL_COLUMNS: 1 is the schedule id, 2 the serialised JSON, and 7
        // the type.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

          RetrofitSchedule retrofitSchedule;

          // Types 1 to 3 read their own named sub-object and drop calendar segments. Any other
          // type takes only the first entry of the "schedules" array, and an empty array throws.
          // A row that does not hold its type's schedule is skipped. It is queued with the rest
          // below, so it does not come back in every later batch.
          try {
            switch (scheduleType) {
              case 1:
                JSONObject jsonActivitySchedule =
                    new JSONObject(cursor.getString(2))
                        .getJSONObject("activity_schedule");
                String serialisedActivitySchedule = jsonActivitySchedule.toString();
                retrofitSchedule = gson
                    .fromJson(serialisedActivitySchedule, RetrofitSchedule.class);
                retrofitSchedule.setCalendarSegments(null);
                break;
              case 2:
                JSONObject jsonConnectivitySchedule =
                    new JSONObject(cursor.getString(2))
                        .getJSONObject("connectivity_schedule");
                String serialisedConnectivitySchedule = jsonConnectivitySchedule.toString();
                retrofitSchedule = gson
                    .fromJson(serialisedConnectivitySchedule, RetrofitSchedule.class);
                retrofitSchedule.setCalendarSegments(null);
                break;
              case 3:
                JSONObject jsonDeviceSchedule =
                    new JSONObject(cursor.getString(2))
                        .getJSONObject("device_schedule");
                String serialisedDeviceSchedule = jsonDeviceSchedule.toString();
                retrofitSchedule = gson
                    .fromJson(serialisedDeviceSchedule, RetrofitSchedule.class);
                retrofitSchedule.setCalendarSegments(null);
                break;
              default:
                JSONObject jsonSchedule =
                    new JSONObject(cursor.getString(2))
                        .getJSONArray("schedules")
                        .getJSONObject(0);
                String serialisedSchedule = jsonSchedule.toString();
                retrofitSchedule = gson
                    .fromJson(serialisedSchedule, RetrofitSchedule.class);
                break;
            }
          } catch (JSONException | JsonParseException e) {
            continue;
          }

          // The id and type come from the row's columns and replace whatever the JSON held.
          retrofitSchedule.setScheduleId(cursor.getString(1));
          retrofitSchedule.setScheduleType(cursor.getInt(7));

          schedules.add(retrofitSchedule);
        }

        // Closed before the update. Setting it to null keeps the finally block from closing it a
        // second time.
        cursor.close();
        cursor = null;

        // Mark the taken rows as queued so they are not returned again.
        ContentValues contentValues = new ContentValues();
        // Only the queued flag changes here. Sent stays 0 until setSentState sets it.
        contentValues.put(TableScheduleInformation.COLUMN_QUEUED, 1);
        database.update(TableScheduleInformation.TABLE_NAME, contentValues, whereClause, null);

        database.setTransactionSuccessful();
      }
    } catch (IllegalStateException e) {
    } catch (SQLException e) {
    } catch (Exception e) {
    } finally {
      try {
        if (cursor != null) {
          cursor.close();
        }
        if (database.isOpen()) {
          // Commits if setTransactionSuccessful ran and otherwise rolls back the queued update.
          database.endTransaction();
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return schedules;
  }

  /**
   * Returns the serialised JSON of one type-0 row whose timestamp lies in the inclusive range. For
   * start 100 and finish 200, timestamps 100 and 200 both match. The query has no ordering, so
   * SQLite decides which match comes back. It returns null when nothing matches or the query
   * fails.
   */
  public String findSerialisedByTime(long start, long finish) {
    String serialised = null;

    final String whereClause =
        TableScheduleInformation.COLUMN_TYPE + " = 0 AND " +
            TableScheduleInformation.COLUMN_TIMESTAMP + " BETWEEN " + start + " AND " + finish;

    try {
      ensureOpen();
      if (database.isOpen()) {
        Cursor cursor = database
            .query(TableScheduleInformation.TABLE_NAME, TableScheduleInformation.ALL_COLUMNS,
                whereClause, null, null, null, null, "1");

        if (cursor.moveToFirst()) {
          serialised = cursor.getString(2);
        }
        cursor.close();
      }
    } catch (IllegalStateException e) {
    } catch (SQLException e) {
    } catch (Exception e) {
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return serialised;
  }

  /**
   * Sets sent to the given state and clears queued on every row whose schedule id matches one in
   * the list, then returns the summed row count. For example, two schedules that each match one
   * row give 2. A false state puts rows back to unsent, so the next takeQueuedSchedules picks them
   * up again. Repeated ids in the list are updated and counted again.
   */
  public final int setSentState(@NonNull List<RetrofitSchedule> schedules, final boolean state) {
    int updateCount = 0;

    try {
      ensureOpen();
      if (database.isOpen()) {
        database.beginTransaction();

        final int size = schedules.size();
        // One update per schedule, so any number of schedules can be set in this transaction. The
        // ids are bound as arguments rather than joined into the SQL.
        final String whereClause =
            TableScheduleInformation.COLUMN_SCHEDULE_ID + " = ?";

        // Ids are collected before any update, so a failing getScheduleId call throws before the
        // first row changes.
        final String[] scheduleIds = new String[size];
        for (int i = 0; i < size; i++) {
          scheduleIds[i] = schedules.get(i).getScheduleId();
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(TableScheduleInformation.COLUMN_QUEUED, 0);
        contentValues.put(TableScheduleInformation.COLUMN_SENT, (state ? 1 : 0));
        int updated = 0;
        for (int i = 0; i < size; i++) {
          updated += database
              .update(TableScheduleInformation.TABLE_NAME, contentValues, whereClause, new String[] {scheduleIds[i]});
        }
        // Stays 0 if the transaction could not start or any update threw, since the rollback
        // undoes the partial updates.
        updateCount = updated;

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
      } catch (Exception ignored) {
      }
    }

    return updateCount;
  }

  /**
   * Holds the table name, columns and SQL shared by the store's methods.
   */
  private static class TableScheduleInformation {

    private static final String TABLE_NAME = "norrilor_schedule_table";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_SCHEDULE_ID = "media_opp_id";
    private static final String COLUMN_SERIALISED = "serialised";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_OFFSET = "offset";
    private static final String COLUMN_QUEUED = "sl_queued";
    private static final String COLUMN_SENT = "sl_sent";
    private static final String COLUMN_TYPE = "schedule_type";
    /**
     * This order fixes the cursor indices that takeQueuedSchedules and findSerialisedByTime read
     * by position.
     */
    private static final String[] ALL_COLUMNS = new String[] {
        COLUMN_ID,
        COLUMN_SCHEDULE_ID,
        COLUMN_SERIALISED,
        COLUMN_TIMESTAMP,
        COLUMN_OFFSET,
        COLUMN_QUEUED,
        COLUMN_SENT,
        COLUMN_TYPE
    };
    /**
     * Only the schedule id and the JSON are required. The timestamp, offset, flags and type
     * default to 0.
     */
    private static final String CREATE_TABLE =
        "create table " + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_SCHEDULE_ID + " text not null, " +
            COLUMN_SERIALISED + " text not null, " +
            COLUMN_TIMESTAMP + " integer default 0, " +
            COLUMN_OFFSET + " integer default 0, " +
            COLUMN_QUEUED + " integer default 0, " +
            COLUMN_SENT + " integer default 0, " +
            COLUMN_TYPE + " integer default 0" +
            ");";
    private static final String INSERT_STATEMENT =
        "insert into " + TABLE_NAME + " (" +
            COLUMN_SCHEDULE_ID + ", " +
            COLUMN_SERIALISED + ", " +
            COLUMN_TIMESTAMP + ", " +
            COLUMN_OFFSET + ", " +
            COLUMN_QUEUED + ", " +
            COLUMN_SENT + ", " +
            COLUMN_TYPE +
            ") values (?, ?, ?, ?, ?, ?, ?)";
    /**
     * IF EXISTS lets onUpgrade run even when the table is missing.
     */
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
  }
}
