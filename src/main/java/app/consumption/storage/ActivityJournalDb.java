/*
 * Stores ContainerJournal records in a SQLCipher-encrypted table and reads them back as
 * ActivityJournal objects, which Gson parses from the serialised column. Each data method first
 * calls openDatabase with the cached key. It then runs one insert or query and closes the database
 * in a finally block, so no connection stays open between calls. Exceptions are caught inside each
 * method, and the caller gets the default result: a count of zero, or the list as far as it was
 * filled.
 */
package app.consumption.storage;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.List;

import app.journal.container.ContainerJournal;
import app.text.StringHelper;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class ActivityJournalDb extends SQLiteOpenHelper {

	private static final String						databaseName	= "activity_journal.db";
	private static final int						databaseVersion	= 1;
	public SQLiteDatabase							database;
	public final String								tag				= ActivityJournalDb.class.getSimpleName();
	/**
	 * The readers depend on this order, since they take the JSON from cursor index 2, which is
	 * serialised.
	 */
	public static final String[]					columns			= { "_id", "journal_id", "serialised", "weekday", "timestamp", "offset", "sl_queued", "sl_sent" };
	public final String key;
	/**
	 * Static, so the first constructor call stores the key and every later instance reuses it
	 * without calling AesCbcWithIntegrity.a again.
	 */
	public static String							databaseKey;

	public ActivityJournalDb(@NonNull Context context) {
		super(context, databaseName, null, databaseVersion);
		// the database key is cached for all instances
		if (databaseKey == null) {
			// The first field of the result is cast to String and used as the passphrase, so any
			// other type there fails construction with ClassCastException.
			key = (String) AesCbcWithIntegrity.a(context).first;
			databaseKey = key;
		}else {
			key = databaseKey;
		}
		context.getDatabasePath(databaseName).getPath();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table activity_journal_table(_id integer primary key autoincrement, journal_id text not null, serialised text not null, weekday integer default 0, timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and recreates it empty, so raising databaseVersion discards
		// every stored journal.
		db.execSQL("DROP TABLE IF EXISTS activity_journal_table");
		db.execSQL("create table activity_journal_table(_id integer primary key autoincrement, journal_id text not null, serialised text not null, weekday integer default 0, timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
	}

	public void openDatabase() {
		// Each data method calls this before its work, replacing the database field with a freshly
		// opened writable handle.
		database = this.getWritableDatabase(key);
	}

	@Override
	public void close() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Returns the table's total row count after the insert, not the new row id: with 4 rows
	 * stored, a successful insert returns 5. Any failure returns 0.
	 */
	public long insertJournal(@NonNull ContainerJournal containerJournal) {
		long analyticsCount = 0;
		try {
			openDatabase();
			if (database.isOpen()) {
				String query = "insert into activity_journal_table (journal_id, serialised, weekday, timestamp, offset, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?)";
				SQLiteStatement statement = database.compileStatement(query);
				try {
					statement.bindString(1, containerJournal.journalId);
					statement.bindString(2, containerJournal.serialised);
					statement.bindDouble(3, containerJournal.weekDay);
					statement.bindLong(4, containerJournal.timestamp);
					statement.bindLong(5, containerJournal.offset);
					// New rows start neither queued nor sent.
					statement.bindDouble(6, 0); // sl_queued
					statement.bindDouble(7, 0); // sl_sent
					statement.executeInsert();
				} finally {
					statement.close();
				}
				// The count runs after the statement is closed but while the database is still
				// open.
				analyticsCount = DatabaseUtils.queryNumEntries(database, "activity_journal_table");
			}
		} catch (IllegalStateException e) {
		} catch (SQLException e) {
		} catch (Exception e) {
		} finally {
			// Runs on both success and failure, so the handle opened above is closed before
			// returning.
			try {
				if (database.isOpen())
					database.close();
			} catch (Exception e) {
			}
		}

		return analyticsCount;
	}

	/**
	 * No ORDER BY is given, so the rows come back in whatever order SQLite yields them.
	 */
	public List<ActivityJournal> getAllJournals() {
		List<ActivityJournal> journals = StringHelper.newTimedList();
		try {
			openDatabase();
			if (database.isOpen()) {
				Cursor cursor = database.query("activity_journal_table", columns, null, null, null, null, null);
				Gson gson = new Gson();
				try {
					// On an empty table moveToFirst leaves the cursor after the last row, so the
					// loop is skipped and an empty list is returned.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ActivityJournal journal = gson.fromJson(cursor.getString(2), ActivityJournal.class);
						journals.add(journal);
						cursor.moveToNext();
					}
				} finally {
					cursor.close();
				}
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
		return journals;
	}

	/**
	 * Selects only rows whose weekday equals the argument, oldest timestamp first. For example,
	 * weekday 3 builds the clause "weekday = 3".
	 */
	public List<ActivityJournal> getJournalsForWeekday(int weekday) {

		List<ActivityJournal> journals = StringHelper.newTimedList();
		try {
			openDatabase();
			if (database.isOpen()) {
				String whereClause = "weekday = " + weekday;
				Cursor cursor = database.query("activity_journal_table", columns, whereClause, null, null, null, "timestamp ASC");
				Gson gson = new Gson();
				try {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ActivityJournal journal = gson.fromJson(cursor.getString(2), ActivityJournal.class);
						journals.add(journal);

						cursor.moveToNext();
					}
				} finally {
					cursor.close();
				}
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

		return journals;

	}


}
