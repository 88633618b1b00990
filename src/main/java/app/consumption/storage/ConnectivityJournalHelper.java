package app.consumption.storage;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;

import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import app.journal.container.ContainerJournal;
import app.text.StringHelper;

/**
 * Encrypted store of connectivity journal entries. Each entry is kept as a serialised string, with
 * weekday and timestamp held in their own columns for filtering and ordering.
 */
public class ConnectivityJournalHelper extends SQLiteOpenHelper {
    /**
     * Static, so the key is fetched once per process and reused by later instances.
     */
    public static String cachedKey;
    public final String password;
    public final String tag = ConnectivityJournalHelper.class.getSimpleName();
    /**
     * Both load methods read position 2 as serialised, so this order must stay in step with them.
     */
    public static final String[] columns = {
            "_id",
            "journal_id",
            "serialised",
            "weekday",
            "timestamp",
            "offset",
            "sl_queued",
            "sl_sent" };

    public SQLiteDatabase database;

    public ConnectivityJournalHelper(@NonNull Context context) {
        // Raising this version number runs onUpgrade, which drops every stored entry.
        super(context, "connectivity_journal.db", null,
                1);
        if (cachedKey == null) {
            password = AesCbcWithIntegrity.a(context).first;
            cachedKey = password;
        } else {
            password = cachedKey;
        }

        final String path = context.getDatabasePath("connectivity_journal.db").getPath();
    }

    /**
     * Each public method calls this and then closes the connection in finally, so every call works
     * on a fresh connection.
     */
    public void openDatabase() {
        database = getWritableDatabase(password);
    }

    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table connectivity_journal_table(_id integer primary key autoincrement, journal_id text not null, serialised text not null, weekday integer default 0, timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS connectivity_journal_table");
        db.execSQL("create table connectivity_journal_table(_id integer primary key autoincrement, journal_id text not null, serialised text not null, weekday integer default 0, timestamp integer default 0, offset integer default 0, sl_queued integer default 0, sl_sent integer default 0);");
    }

    /**
     * Inserts one entry and returns the number of rows in the table after the insert. Returns 0 if
     * anything failed.
     */
    public long insertEntry(@NonNull ContainerJournal container) {
        long count = 0;

        try {
            openDatabase();
            if (database.isOpen()) {
                String INSERT = "insert into connectivity_journal_table (journal_id, serialised, weekday, timestamp, offset, sl_queued, sl_sent) values (?, ?, ?, ?, ?, ?, ?)";

                SQLiteStatement statement = database.compileStatement(INSERT);
                try {
                    statement.bindString(1, container.journalId);
                    statement.bindString(2, container.serialised);
                    // weekday has integer affinity, so a whole-number double such as 3.0 is stored as
                    // 3 and still matches weekday = 3 in loadForWeekday.
                    statement.bindDouble(3, container.weekDay);
                    statement.bindLong(4, container.timestamp);
                    statement.bindLong(5, container.offset);
                    // New entries start as not queued and not sent.
                    statement.bindDouble(6, 0);
                    statement.bindDouble(7, 0);

                    statement.executeInsert();
                } finally {
                    statement.close();
                }
                // This counts every row in the table, not only the one just inserted.
                count = DatabaseUtils.queryNumEntries(database, "connectivity_journal_table");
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

        return count;
    }

    /**
     * Returns every entry in table order, parsed from its JSON. The list is empty when the table
     * is empty, and on a failure it keeps the entries parsed before the exception.
     */
    public List<ConnectivityJournal> loadAll() {
        final List<ConnectivityJournal> journal = StringHelper.newTimedList();

        try {
            openDatabase();
            if (database.isOpen()) {
                Cursor cursor = database.query("connectivity_journal_table", columns,
                        null, null, null, null, null);

                Gson gson = new Gson();

                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop body never runs.
                try {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        ConnectivityJournal element =
                                gson.fromJson(cursor.getString(2), ConnectivityJournal.class);
                        journal.add(element);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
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

        return journal;
    }

    /**
     * Returns the entries for one weekday, oldest timestamp first, using the same empty and
     * failure behaviour as loadAll.
     */
    public List<ConnectivityJournal> loadForWeekday(int dayOfTheWeek) {
        final List<ConnectivityJournal> journal = StringHelper.newTimedList();

        try {
            openDatabase();
            if (database.isOpen()) {
                final String where = "weekday = " + dayOfTheWeek;

                Cursor cursor = database.query("connectivity_journal_table", columns,
                        where, null, null, null, "timestamp ASC");

                Gson gson = new Gson();

                try {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        ConnectivityJournal element =
                                gson.fromJson(cursor.getString(2), ConnectivityJournal.class);
                        journal.add(element);
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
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

        return journal;
    }
}
