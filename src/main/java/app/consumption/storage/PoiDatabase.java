/*
 * Keeps point-of-interest rows (POI id, geohash, last-used time) in a SQLCipher table opened with
 * a passphrase, and reads, counts, touches, inserts and prunes them. Each data method calls
 * openDatabase itself, does its work, and closes that connection in its finally block, so callers
 * never open or close anything themselves. Every exception is swallowed, and the method returns
 * whatever result it had built so far: false, zero, or an empty or partly filled map. Cursor
 * values are read by position, so they depend on the order of the columns array.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class PoiDatabase extends SQLiteOpenHelper {

  private static final String DATABASE_NAME = "pois.db";
  private static final int DATABASE_VERSION = 1;
  private static final String DATABASE_TABLE_NAME = "pois_table";
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_POI_ID = "poi_id";
  private static final String COLUMN_GEOHASH= "geohash";
  private static final String COLUMN_LAST_USED = "last_used";
  public final String tag = PoiDatabase.class.getSimpleName();

  /**
   * Cursor reads use getString(1), getString(2) and getLong(3), so this order (id, poi id,
   * geohash, last used) must not change unless those indexes change with it.
   */
  public static final String[] columns = {
      COLUMN_ID, COLUMN_POI_ID, COLUMN_GEOHASH, COLUMN_LAST_USED
  };

  public final String key;
  /**
   * Shared by all instances in the process, so the key is worked out only for the first instance
   * created while this is null.
   */
  public static String cachedKey;

  public SQLiteDatabase database;

  @Override
  public void onCreate(SQLiteDatabase db) {
    // poi_id has no unique constraint, so the same id can be stored more than once; last_used
    // falls back to 0 when an insert omits it.
    db.execSQL("create table " + DATABASE_TABLE_NAME +
        "(_id integer primary key autoincrement, " +
        COLUMN_POI_ID + " text not null, " +
        COLUMN_GEOHASH + " text not null, " +
        COLUMN_LAST_USED + " integer default 0);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any version bump wipes all stored rows and recreates an empty table rather than migrating
    // it.
    db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
    db.execSQL("create table " + DATABASE_TABLE_NAME +
        "(_id integer primary key autoincrement, " +
        COLUMN_POI_ID + " text not null, " +
        COLUMN_GEOHASH + " text not null, " +
        COLUMN_LAST_USED + " integer default 0);");
  }

  public PoiDatabase(@NonNull Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);

    String existingKey = cachedKey;
    if (existingKey == null) {
      this.key = (String) AesCbcWithIntegrity.a(context).first;
      cachedKey = this.key;
    } else {
      this.key = existingKey;
    }

    context.getDatabasePath(DATABASE_NAME).getPath();
  }

  @Override
  public void close() {
    // Closes only the connection held in the field, which stays null until openDatabase has run.
    if (database != null) {
      database.close(); // Closing database connection
    }
  }

  public void openDatabase() {
    // Replaces the field on every call, so each data method below works on its own fresh
    // connection.
    this.database = getWritableDatabase(key);
  }

  public boolean deleteAll() {
    try {
      openDatabase();

      if (!database.isOpen()) {
        return false;
      }

      // Null where clause and null arguments delete every row in the table.
      database.delete(DATABASE_TABLE_NAME, null, null);
      return true;
    } catch (IllegalStateException ignored) {
      return false;
    } catch (SQLException ignored) {
      return false;
    } catch (Exception ignored) {
      return false;
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Returns all geohashes keyed by POI id
   */
  public Map<String, String> getGeohashes() {
    Map<String, String> allGeohashes = new HashMap<>();
    try {
      openDatabase();

      if (!database.isOpen()) {
        return allGeohashes;
      }

      // No selection, so every row is read, in whatever order the query returns them.
      Cursor cursor = database.query(DATABASE_TABLE_NAME, columns,
          null, null, null, null, null);
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String poiId = cursor.getString(1);
          String geohash = cursor.getString(2);
          // When a poi_id appears in several rows, the later row overwrites the earlier one; for
          // example, rows (A, u4pr) then (A, u4ps) leave A mapped to u4ps.
          allGeohashes.put(poiId, geohash);
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }

      return allGeohashes;
    } catch (IllegalStateException ignored) {
      return allGeohashes;
    } catch (SQLException ignored) {
      return allGeohashes;
    } catch (Exception ignored) {
      return allGeohashes;
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }
  }

  public long count() {
    long count = 0;
    try {
      openDatabase();

      if (!database.isOpen()) {
        return count;
      }

      // Returns the table's row count, including any duplicate poi_id rows.
      count = DatabaseUtils.queryNumEntries(database, DATABASE_TABLE_NAME);
    } catch (IllegalStateException ignored) {
      return count;
    } catch (SQLException ignored) {
      return count;
    } catch (Exception ignored) {
      return count;
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return count;
  }

  /**
   * Returns two maps filled row by row with the same keys: the first maps POI id to geohash and
   * the second maps POI id to last-used time. If a failure happens partway through the cursor,
   * both maps keep the rows read so far.
   */
  public Pair<Map<String, String>, Map<String, Long>> getAllPois() {

    Map<String, String> allPoisGeohashes = new HashMap<>();
    Map<String, Long> allPoisLastUseds = new HashMap<>();
    try {
      openDatabase();

      if (!database.isOpen()) {
        return new Pair<>(allPoisGeohashes, allPoisLastUseds);
      }

      Cursor cursor = database.query(DATABASE_TABLE_NAME, columns,
          null, null, null, null, null);
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String poiId = cursor.getString(1);
          String geohash = cursor.getString(2);
          long lastUsed = cursor.getLong(3);
          allPoisGeohashes.put(poiId, geohash);
          allPoisLastUseds.put(poiId, lastUsed);
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }
    } catch (IllegalStateException ignored) {
    } catch (SQLException ignored) {
    } catch (Exception ignored) {
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return new Pair<>(allPoisGeohashes, allPoisLastUseds);
  }

  /**
   * Sets the last used time of the given POIs to now
   */
  public final int touchPois(@NonNull String[] ids) {
    int updated = 0;
    try {
      openDatabase();

      if (!database.isOpen()) {
        return updated;
      }

      // Builds one placeholder per id so the ids are bound as arguments; for example, three ids
      // give "poi_id IN (?,?,?)".
      String whereClause = COLUMN_POI_ID + " IN (" +
          TextUtils.join(",", Collections.nCopies(ids.length, "?")	) + ")";
      ContentValues data = new ContentValues();
      // All matched rows get the same timestamp, taken once before the update.
      data.put(PoiDatabase.COLUMN_LAST_USED, System.currentTimeMillis());
      // The result counts rows, not ids, so an id stored twice adds 2 and an id not in the table
      // adds 0.
      updated = database.update(DATABASE_TABLE_NAME,
          data,
          whereClause,
          ids);
    } catch (IllegalStateException ignored) {
    } catch (SQLException ignored) {
    } catch (Exception ignored) {
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return updated;
  }

  /**
   * Returns the stored POIs with the given ids, keyed by POI id
   */
  public final Map<String, ContainerPOI> getPoisByIds(@NonNull String[] ids) {
    Map<String, ContainerPOI> pois = new HashMap<>();
    try {
      openDatabase();

      if (!database.isOpen()) {
        return pois;
      }

      String whereClause = COLUMN_POI_ID + " IN (" +
          TextUtils.join(",", Collections.nCopies(ids.length, "?")	) + ")";

      // Same placeholder list as in touchPois, with the ids array passed as the selection
      // arguments.
      Cursor cursor = database.query(DATABASE_TABLE_NAME, columns,
          whereClause, ids, null, null, null);
      try {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          String poiId = cursor.getString(1);
          String geohash = cursor.getString(2);
          long lastUsed = cursor.getLong(3);
          ContainerPOI poi = new ContainerPOI(poiId, geohash, lastUsed);
          // Duplicate poi_id rows collapse to the last one returned by the cursor.
          pois.put(poiId, poi);
          cursor.moveToNext();
        }
      } finally {
        cursor.close();
      }
    } catch (IllegalStateException ignored) {
    } catch (SQLException ignored) {
    } catch (Exception ignored) {
    } finally {
      try {
        if (database.isOpen()) {
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return pois;
  }

  public long insertPois(List<ContainerPOI> pois) {
    long count = 0;

    try {
      openDatabase();

      if (!database.isOpen()) {
        return count;
      }

      // All inserts share one transaction, so if any insert throws, setTransactionSuccessful is
      // skipped and endTransaction in the finally block rolls every insert back.
      database.beginTransaction();

      // Compiled once and reused for each POI; clearBindings resets the three parameters between
      // rows.
      SQLiteStatement stmt = database.compileStatement(
          "insert into " + DATABASE_TABLE_NAME + " (" + COLUMN_POI_ID + ", " + COLUMN_GEOHASH +
              ", " + COLUMN_LAST_USED + ") values (?, ?, ?)");
      try {
        for (ContainerPOI poi : pois) {
          stmt.bindString(1, poi.getPoiId());
          stmt.bindString(2, poi.getGeohash());
          stmt.bindDouble(3, poi.getLastUsed());
          stmt.executeInsert();
          stmt.clearBindings();
        }
      } finally {
        stmt.close();
      }
      database.setTransactionSuccessful();

      // Returns the total number of rows in the table after the insert, not the number added; for
      // example, 5 existing rows plus 3 new ones return 8.
      count = DatabaseUtils.queryNumEntries(database, DATABASE_TABLE_NAME);
    } catch (IllegalStateException ignored) {
    } catch (SQLException ignored) {
    } catch (Exception ignored) {
    } finally {
      try {
        if (database.isOpen()) {
          // Commits when setTransactionSuccessful was reached and rolls back otherwise, before the
          // connection is closed.
          database.endTransaction();
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return count;
  }

  public int deletePoisUsedBefore(long cutoffTimestamp) {
    int deletedCount = 0;

    try {
      openDatabase();

      if (!database.isOpen()) {
        return deletedCount;
      }

      database.beginTransaction();
      // Strict less-than: with a cutoff of 1000, a row used at 999 is deleted and a row used at
      // 1000 is kept. Rows still at the default of 0 are removed by any positive cutoff.
      String deleteBefore = PoiDatabase.COLUMN_LAST_USED + " < " + cutoffTimestamp;
      // Returns the number of rows matched; it stays 0 if the delete throws.
      deletedCount = database.delete(DATABASE_TABLE_NAME, deleteBefore, null);
      database.setTransactionSuccessful();
    } catch (IllegalStateException ignored) {
    } catch (SQLException ignored) {
    } catch (Exception ignored) {
    } finally {
      try {
        if (database.isOpen()) {
          database.endTransaction();
          database.close();
        }
      } catch (Exception ignored) {
      }
    }

    return deletedCount;
  }
}
