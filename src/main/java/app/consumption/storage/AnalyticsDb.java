/*
 * Keeps serialised analytics records in a SQLCipher-encrypted table and tracks their delivery with
 * two flags, sl_queued and sl_sent. Records are inserted with both flags at 0. takePendingModels
 * returns every record that has both flags at 0 and, in the same transaction, sets their sl_queued
 * to 1. updateSentStatus then clears sl_queued for the given ids and sets sl_sent to 1 on success
 * or 0 on failure, which makes failed records pending again. Each method opens the database with
 * the cached key, closes it in finally, and turns any exception into its default return value.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import app.analytics.model.ContainerAnalytics;
import app.text.StringHelper;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class AnalyticsDb extends SQLiteOpenHelper {

	public final String								tag				= AnalyticsDb.class.getSimpleName();
	/**
	 * takePendingModels relies on this order, reading analytics_id at index 1 and serialised at
	 * index 2.
	 */
	public static final String[]					columns			= { "_id", "analytics_id", "serialised", "timestamp", "offset", "sl_queued", "sl_sent" };
	private static final String						databaseName	= "analytics_serialised.db";
	private static final int						databaseVersion	= 1;
	public final String								key;
	/**
	 * Shared by every instance, so only the first constructor call asks AesCbcWithIntegrity.a for
	 * a value.
	 */
	public static  String							databaseKey;
	public SQLiteDatabase							database;

	public AnalyticsDb(@NonNull Context context) {
		super(context, databaseName, null, databaseVersion);
		// the database key is cached for all instances
		if (databaseKey == null) {
			// The first field of the result is cast to String and used as the database passphrase.
			key = (String) AesCbcWithIntegrity.a(context).first;
			databaseKey = key;
		}else {
			key = databaseKey;
		}
		context.getDatabasePath(databaseName).getPath();

	}

	public void openDatabase() {
		database = getWritableDatabase(key);
	}

	@Override
	public void close() {
		if (database != null) {
			database.close();
		}
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table analytics_serialised_table(_id integer primary key autoincrement, analytics_id text not null, serialised text not null, timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops and recreates the table, so every queued or unsent record is lost.
		db.execSQL("DROP TABLE IF EXISTS analytics_serialised_table");
		db.execSQL("create table analytics_serialised_table(_id integer primary key autoincrement, analytics_id text not null, serialised text not null, timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
	}

	/**
	 * Returns the total row count after inserting, for example 5 when 4 rows existed before. It
	 * returns 0 if opening or inserting fails.
	 */
	public long insertModel(@NonNull ContainerAnalytics containerAnalytics) {
		long analyticsCount = 0;
		try {
			openDatabase();
			if (database.isOpen()) {
				String query = "insert into analytics_serialised_table (analytics_id, serialised, timestamp, offset, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?)";
				SQLiteStatement statement = database.compileStatement(query);
				try {
					statement.bindString(1, containerAnalytics.analyticsId);
					statement.bindString(2, containerAnalytics.serialised);
					statement.bindLong(3, containerAnalytics.timestamp);
					statement.bindLong(4, containerAnalytics.offset);
					// Both flags start at 0, so the new row counts as pending for countPending and
					// takePendingModels.
					statement.bindDouble(5, 0); // sl_queued
					statement.bindDouble(6, 0); // sl_sent
					statement.executeInsert();
				} finally {
					statement.close();
				}
				analyticsCount = DatabaseUtils.queryNumEntries(database, "analytics_serialised_table");
			}
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (database.isOpen())
					database.close();
			} catch (Exception e) {
			}
		}

		return analyticsCount;
	}

	/**
	 * Returns true only when the delete ran. The finally block still closes the database after the
	 * early return.
	 */
	public boolean deleteAll() {
		try {
			openDatabase();
			if (database.isOpen()) {
				database.delete("analytics_serialised_table", null, null);
				return true;
			}
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (database.isOpen()) {
					database.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Counts rows that are neither queued nor sent. With rows flagged (0,0), (1,0) and (0,1), the
	 * result is 1.
	 */
	public long countPending() {
		long analyticsCount = 0;
		try {
			openDatabase();
			if (database.isOpen()) {
				String query = "select count(*) from analytics_serialised_table where sl_queued = 0 AND sl_sent = 0";
				analyticsCount = DatabaseUtils.longForQuery(database, query, null);
			}
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (database.isOpen())
					database.close();
			} catch (Exception e) {
			}
		}

		return analyticsCount;
	}

	/**
	 * The comparison is strict, so a row whose timestamp equals the argument is kept.
	 */
	public int deleteOlderThan(long timestamp) {
		int rowsDeleted = 0;
		try {
			openDatabase();
			if (database.isOpen()) {
				database.beginTransaction();
				String whereClause = "timestamp < " + timestamp;
				rowsDeleted = database.delete("analytics_serialised_table", whereClause, null);
				database.setTransactionSuccessful();
			}
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (database.isOpen()) {
					// endTransaction commits only if setTransactionSuccessful was reached.
					// Otherwise the deletion is rolled back and 0 is returned.
					database.endTransaction();
					database.close();
				}
			} catch (Exception e) {
			}
		}

		return rowsDeleted;
	}

	public List<AnalyticsModel> takePendingModels() {

		List<AnalyticsModel> models = StringHelper.newTimedList();
		try {
			openDatabase();
			if (database.isOpen()) {
				// The read and the flag update share one transaction. If parsing throws, the
				// transaction ends without success and no sl_queued flag changes.
				database.beginTransaction();

				Cursor cursor = database.query("analytics_serialised_table", columns, "sl_queued = 0 AND sl_sent = 0", null, null, null, null);
				Gson gson = new Gson();
				try {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						AnalyticsModel model = gson.fromJson(cursor.getString(2), AnalyticsModel.class);
						// The id comes from its own column so that updateSentStatus can match rows
						// by analytics_id.
						model.setAnalyticsId(cursor.getString(1));
						models.add(model);
						cursor.moveToNext();
					}
				} finally {
					cursor.close();
				}

				ContentValues values = new ContentValues();
				values.put("sl_queued", 1);
				// Uses the same condition as the query, marking the returned rows as queued so
				// later calls and countPending skip them until updateSentStatus resets them.
				database.update("analytics_serialised_table", values, "sl_queued = 0 AND sl_sent = 0", null);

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

		return models;

	}

	/**
	 * Returns the number of rows changed, which can be fewer than the list size when ids repeat or
	 * no longer exist.
	 */
	public final int updateSentStatus(@NonNull List<AnalyticsModel> models, boolean isSuccess) {
		int updated = 0;
		try {
			openDatabase();
			if (database.isOpen()) {
				database.beginTransaction();

				int count = models.size();
				// Builds one placeholder per model, with the ids bound in list order. Three models
				// give "analytics_id IN (?,?,?)".
				String whereClause = "analytics_id IN (" + TextUtils.join(",", Collections.nCopies(count, "?")) + ")";

				String[] ids = new String[count];
				for (int i = 0; i < count; i++) {
					ids[i] = models.get(i).getAnalyticsId();
				}

				ContentValues values = new ContentValues();
				// Both outcomes clear sl_queued. After a failure a row is back at sl_queued = 0
				// and sl_sent = 0, so the next takePendingModels returns it again.
				values.put("sl_queued", 0);
				values.put("sl_sent", isSuccess ? 1 : 0); // 0 means error when sending, was re-queued until reported sent
				updated = database.update("analytics_serialised_table", values, whereClause, ids);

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

		return updated;
	}
}
