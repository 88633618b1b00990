/*
 * Stores consumption events in a password-protected SQLCipher table and moves each row through a
 * fixed lifecycle of flags. A new row starts uncontextualised; loadUncontextualisedEvents reads
 * those rows, and updateEvents writes their context columns and sets contextualised to 1.
 * takeUnsentEvents then returns the contextualised rows that are neither queued nor sent and marks
 * them queued, and updateSentStatus clears the queued flag and records whether sending worked.
 * Every public operation opens its own writable connection with the shared key, closes it in a
 * finally block, and swallows exceptions, returning its empty or zero default.
 */
package app.consumption.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.device.DateUtils;
import app.text.StringHelper;

import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.ConsumptionStats;
import com.norrilor.serendipity.internal.storage.AesCbcWithIntegrity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsumptionEventDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "consumption_event.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "consumption_event_table";

    private static final String ID = "_id";
    private static final String EVENT_ID = "event_id";
    private static final String REQUEST_ID = "request_id";
    private static final String START = "start";
    private static final String END = "end";
    /**
     * Must match the position of START in the columns array (ID 0, EVENT_ID 1, REQUEST_ID 2, START
     * 3), because cursors from queries built on that array are read by index.
     */
    private static final int START_COLUMN = 3;
    private static final String ITEM_TYPE = "item_type";
    private static final String AMOUNT = "amount";
    private static final String DURATION = "duration";
    private static final String ACTION = "action";
    private static final String EVENT_TYPE = "event_type";
    private static final String META_DATA = "metadata";
    private static final String IN_OPP = "in_opp";
    private static final String ACTIVITIES = "activities";
    private static final String LOCATIONS = "locations";
    private static final String ENGAGEABILITY = "engageability";
    private static final String ACCEPTED_MEDIA = "accepted_media";
    private static final String CONTEXTUALISED = "contextualised";
    private static final String CLIENT_CONSUMED = "client_consumed";
    private static final String SL_QUEUED = "sl_queued";
    private static final String SL_SENT = "sl_sent";

    /**
     * Order matters: every cursor built from this array is read with fixed indexes, so 1 is the
     * event id, 3 and 4 are start and end, 6 the amount, 10 the metadata, 12 to 15 the JSON
     * context lists. Reordering entries breaks every reader below.
     */
    public static final String[] columns = {ID, EVENT_ID, REQUEST_ID, START, END, ITEM_TYPE, AMOUNT,
            DURATION, ACTION, EVENT_TYPE, META_DATA, IN_OPP, ACTIVITIES, LOCATIONS, ENGAGEABILITY,
            ACCEPTED_MEDIA, CONTEXTUALISED, CLIENT_CONSUMED, SL_QUEUED, SL_SENT};

    /**
     * Replaced on each openDatabase call and closed at the end of each operation, so it only
     * refers to a live connection while a method is running.
     */
    public SQLiteDatabase database;
    /**
     * Key passed to getWritableDatabase; copied from the static sharedKey when one is already set,
     * so all instances open the file with the same key.
     */
    @NonNull public final String password;
    public static String sharedKey;
    public final String logTag = ConsumptionEventDatabase.class.getSimpleName();

    public ConsumptionEventDatabase(@NonNull Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // The password is loaded once and shared by all instances
        if (sharedKey == null) {
            password = (String) AesCbcWithIntegrity.getDatabaseKeys(context).first;
            sharedKey = password;
        } else {
            password = sharedKey;
        }

        context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Closes only the connection held in the field; each operation already closes it itself, so
     * this matters only if a connection is left open.
     */
    @Override
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Must run before any use of the database field; every operation below calls it first and gets
     * a fresh writable handle.
     */
    public void openDatabase()
    {
        database = this.getWritableDatabase(password);
    }

    /**
     * Flag columns such as contextualised, sl_queued and sl_sent are integers defaulting to 0 and
     * act as booleans for the filters used below.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table consumption_event_table(" + ID
                + " integer primary key autoincrement, " + EVENT_ID
                + " text not null, " + REQUEST_ID + " text not null, " + START + " integer default 0, "
                + END + " integer default 0, " + ITEM_TYPE + " text not null, " + AMOUNT
                + " real not null, " + DURATION + " integer default 0, " + ACTION + " integer default 0, "
                + EVENT_TYPE + " text not null, " + META_DATA + " text not null, " + IN_OPP
                + " integer default 0, " + ACTIVITIES + " text not null, " + LOCATIONS
                + " text not null, " + ENGAGEABILITY + " text not null, " + ACCEPTED_MEDIA
                + " text not null, " + CONTEXTUALISED + " integer default 0, " + CLIENT_CONSUMED
                + " integer default 0, " + SL_QUEUED + " integer default 0, " + SL_SENT
                + " integer default 0);");
    }

    /**
     * Any version change drops the table and recreates it empty, so stored events do not survive
     * an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Writes one raw event as a new uncontextualised, unqueued, unsent row; the context columns
     * hold placeholders until updateEvents fills them. Nothing is returned, and a failure leaves
     * no row because the transaction is not marked successful.
     */
    public void insertEvent(@NonNull ConsumptionEvent event)
    {
        try {
            openDatabase();
            if(database.isOpen())
            {
                database.beginTransaction();
                    // Nineteen placeholders, one for every column except the autoincrement _id,
                    // bound by position in the order listed.
                    SQLiteStatement statement = database.compileStatement("insert into "
                            + TABLE_NAME + " (" + EVENT_ID + ", " + REQUEST_ID + ", " + START + ", "
                            + END + ", " + ITEM_TYPE + ", " + AMOUNT + ", " + DURATION + ", " + ACTION
                            + ", " + EVENT_TYPE + ", " + META_DATA + ", " + IN_OPP + ", "
                            + ACTIVITIES + ", " + LOCATIONS + ", " + ENGAGEABILITY + ", "
                            + ACCEPTED_MEDIA + ", " + CONTEXTUALISED + ", " + CLIENT_CONSUMED
                            + ", " + SL_QUEUED + ", " + SL_SENT + ") values "
                            + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    try {
                        // The stored event id is a fresh random UUID rather than anything taken
                        // from the event; later updates and lookups match on this value.
                        statement.bindString(1, UUID.randomUUID().toString());
                        statement.bindString(2, "");
                        statement.bindDouble(3, event.getStart().getTime());
                        statement.bindDouble(4, event.getEnd().getTime());
                        statement.bindString(5, event.getConsumptionItemType().name());
                        // Amount is stored as a whole number of hundredths: 1.234 becomes 123.4,
                        // rounds to 123, and readers get it back with getInt.
                        statement.bindDouble(6, (int)Math.round(event.getAmount()*100.0));
                        statement.bindDouble(7, event.getDuration());
                        statement.bindDouble(8, event.getAction());
                        statement.bindString(9, event.getConsumptionEventType().name());
                        statement.bindString(10, event.getMetaData().toString());
                        statement.bindDouble(11, 0);
                        statement.bindString(12, "");
                        statement.bindString(13, "");
                        statement.bindString(14, "");
                        statement.bindString(15, "");
                        // The last four zeros set contextualised, client_consumed, sl_queued and
                        // sl_sent, which is what makes the row visible to
                        // loadUncontextualisedEvents.
                        statement.bindDouble(16, 0);
                        statement.bindDouble(17, 0);
                        statement.bindDouble(18, 0);
                        statement.bindDouble(19, 0);
                        statement.executeInsert();
                    } finally {
                        statement.close();
                    }
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise it
            // rolls back the insert.
            try {
                if(database.isOpen()){
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Returns true once the delete runs on an open connection; any exception skips the return and
     * yields false.
     */
    public boolean clearAll(){
        try {
            openDatabase();
            if(database.isOpen()) {
                database.delete(TABLE_NAME, null, null);
                return true;
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()) {
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }
        return false;
    }

    /**
     * Deletes rows whose start is strictly earlier than the timestamp, so with 1000, a row
     * starting at 999 goes and one starting at 1000 stays. Returns the deleted count, or 0 if
     * anything throws, since the rollback also undoes the delete.
     */
    public int deleteEventsBefore(long timestamp){
        int deletedCount = 0;
        try {
            openDatabase();
            if(database.isOpen())
            {
                database.beginTransaction();
                String whereStatement = START + " < " + timestamp;
                deletedCount = database.delete(TABLE_NAME, whereStatement, null);
                database.setTransactionSuccessful();
            }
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

    /**
     * Uses the same filter as takeUnsentEvents, so the result is how many rows the next take would
     * return if the table does not change in between.
     */
    public long countUnsentEvents(){
        long count = 0;
        try {
            openDatabase();
            if(database.isOpen())
                count = DatabaseUtils.longForQuery(database, "select count(*) from " + TABLE_NAME
                                + " where " + CONTEXTUALISED + " = 1 AND " + SL_QUEUED + " = 0 AND "
                                + SL_SENT + " = 0", null);
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()){
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }
        return count;
    }

    /**
     * Reads every contextualised, unqueued, unsent row and, in the same transaction, sets
     * sl_queued on exactly those rows, so a second call returns nothing until updateSentStatus
     * clears the flag. If a row fails to parse, the update is skipped and rolled back, but the
     * events read before it are still returned.
     */
    public final List<ContainerConsumptionEvent> takeUnsentEvents(){
        String filterConsumption = CONTEXTUALISED + " = 1 AND " + SL_QUEUED + " = 0 AND "
                + SL_SENT + " = 0";
        List<ContainerConsumptionEvent> eventList = StringHelper.newTimedList();
        try {
            openDatabase();
            if(database.isOpen())
            {
                database.beginTransaction();
                Cursor cursor = database.query(TABLE_NAME, columns, filterConsumption, null, null, null, null);
                Gson gson = new Gson();
                // Gson needs these generic types to turn the JSON strings written by updateEvents
                // back into lists.
                Type engageabilityTypeList = new TypeToken<List<Object>>() {}.getType();
                Type activitiesTypeList = new TypeToken<List<Object>>() {}.getType();
                Type locationTypeList = new TypeToken<List<Object>>() {}.getType();
                Type mediaTypeList = new TypeToken<List<String>>() {}.getType();

                try {
                    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){

                        eventList.add(new ContainerConsumptionEvent(
                                cursor.getString(1),
                                cursor.getString(2),
                                new Date(cursor.getLong(START_COLUMN)),
                                new Date(cursor.getLong(4)),
                                ConsumptionItemType.valueOf(cursor.getString(5)),
                                cursor.getInt(6),
                                cursor.getInt(7),
                                cursor.getInt(8),
                                ConsumptionEventType.valueOf(cursor.getString(9)),
                                new JSONArray(cursor.getString(10)),
                                cursor.getInt(11),
                                gson.fromJson(cursor.getString(12), activitiesTypeList),
                                gson.fromJson(cursor.getString(13), locationTypeList),
                                gson.fromJson(cursor.getString(14), engageabilityTypeList),
                                gson.fromJson(cursor.getString(15), mediaTypeList))
                        );
                    }
                } finally {
                    cursor.close();
                }

                // The update reuses the read filter, so inside this transaction it flags the same
                // rows just collected.
                ContentValues values = new ContentValues();
                values.put(SL_QUEUED, 1);
                database.update(TABLE_NAME, values, filterConsumption, null);
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (JSONException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()){
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }

        return eventList;
    }

    /**
     * Returns uncontextualised events keyed by event id, plus a list with the first event's start
     * and the last event's end, in start order. For rows (100,150), (200,260) and (300,320), the
     * loop first adds 100 and 150, then on the last row swaps 150 for 320, giving [100, 320]. With
     * no rows, both the map and the list are empty.
     */
    public final Pair<Map<String, ContainerConsumptionEvent>, List<Long>> loadUncontextualisedEvents(){
        String filterConsumption = CONTEXTUALISED + " = 0";
        Map<String, ContainerConsumptionEvent> consumptionEventMap = new HashMap<>();
        List<Long> boundaryTStamps = StringHelper.newTimedList();
        try {
            openDatabase();
            if(database.isOpen()) {
                Cursor cursor = database.query(TABLE_NAME, columns, filterConsumption, null, null, null, START + " ASC");
                // Needed to recognise the last row, where the end bound is replaced.
                int count = cursor.getCount();
                try {
                    // On an empty cursor moveToFirst leaves the position before the first row, so
                    // the isBeforeFirst check ends the loop at once.
                    for (cursor.moveToFirst(); !cursor.isBeforeFirst() && !cursor.isAfterLast(); cursor.moveToNext()) {
                        // First row gives the lower bound; its end is replaced by the last row's end
                        if (cursor.getPosition() == 0) {
                            boundaryTStamps.add(cursor.getLong(START_COLUMN));
                            boundaryTStamps.add(cursor.getLong(4));
                        }

                        String eventId = cursor.getString(1);
                        ContainerConsumptionEvent event = new ContainerConsumptionEvent(
                                cursor.getString(1),
                                cursor.getString(2),
                                new Date(cursor.getLong(START_COLUMN)),
                                new Date(cursor.getLong(4)),
                                ConsumptionItemType.valueOf(cursor.getString(5)),
                                cursor.getInt(6),
                                cursor.getInt(7),
                                cursor.getInt(8),
                                ConsumptionEventType.valueOf(cursor.getString(9)),
                                new JSONArray(cursor.getString(10))
                        );
                        consumptionEventMap.put(eventId, event);

                        // With a single row this is also position 0: its end is removed and added
                        // again, so the list stays [start, end].
                        if (cursor.getPosition() == count - 1) {
                            boundaryTStamps.remove(boundaryTStamps.size() - 1);
                            boundaryTStamps.add(cursor.getLong(4));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (JSONException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()){
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }
        return new Pair<>(consumptionEventMap, boundaryTStamps);
    }

    /**
     * BETWEEN includes both limits and compares only the start column, so an event starting
     * exactly at end is counted even if it runs past it. Rows come newest first.
     */
    public List<ConsumptionStats> getStatsBetween(long start, long end){
        StringBuilder filter = new StringBuilder();
        filter.append(START);
        filter.append(" BETWEEN ");
        filter.append(start);
        filter.append(" AND ");
        filter.append(end);

        List<ConsumptionStats> list = new ArrayList<>();

        try {
            openDatabase();
            if(database.isOpen())
            {
                Cursor cursor = database.query(TABLE_NAME, columns, filter.toString(), null, null, null, START + " DESC");
                try {
                    for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
                        // Duration is end minus start in milliseconds, cut down to whole seconds:
                        // 90500 ms gives 90.
                        list.add(new ConsumptionStats(
                                DateUtils.formatDate(cursor.getLong(START_COLUMN)),
                                (int) TimeUnit.MILLISECONDS.toSeconds(cursor.getLong(4) - cursor.getLong(START_COLUMN)))
                        );
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()){
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }
        return list;
    }

    /**
     * Writes the context fields from each supplied container onto the row with the same event id
     * and sets contextualised to 1, moving it into the unsent pool. Keys with no matching row are
     * ignored. The returned count covers only a committed transaction, and 0 is returned on any
     * exception.
     */
    public final int updateEvents(@NonNull Map<String, ContainerConsumptionEvent> events){
        String key;
        ContainerConsumptionEvent container;
        int modifiedCount = 0;
        try {
            openDatabase();
            if(database.isOpen()) {

                database.beginTransaction();
                int updatedCount = 0;

                // Builds one placeholder per map key, for example three keys give IN (?,?,?),
                // bound from the key set.
                String filter = EVENT_ID + " IN (" + TextUtils.join(",", Collections.nCopies(events.size(),
                        "?")) + ")";
                Cursor cursor = database.query(TABLE_NAME, columns, filter, events.keySet().toArray(new String[0]), null, null, null);
                String msg = "updateConsumptionEvents: cursor count: " + cursor.getCount();

                Gson gson = new Gson();
                Type activitiesTypeList = new TypeToken<List<Object>>() {
                }.getType();
                Type locationTypeList = new TypeToken<List<Object>>() {
                }.getType();
                Type engageabilityTypeList = new TypeToken<List<Object>>() {
                }.getType();
                Type mediaTypeList = new TypeToken<List<String>>() {
                }.getType();

                try {
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        key = cursor.getString(1);
                        msg = "updateConsumptionEvents: eventId: " + key;
                        // Rows are matched back to their container by event id; a null lookup
                        // means the row has nothing to update.
                        container = events.get(key);

                        if (container != null) {
                            ContentValues values = new ContentValues();
                            values.put(IN_OPP, container.getInOpp());
                            values.put(ACTIVITIES, gson.toJson(container.getActivities(), activitiesTypeList));
                            values.put(LOCATIONS, gson.toJson(container.getLocations(), locationTypeList));
                            values.put(ENGAGEABILITY, gson.toJson(container.getEngageabilities(), engageabilityTypeList));
                            values.put(ACCEPTED_MEDIA, gson.toJson(container.getAcceptedMedia(), mediaTypeList));
                            values.put(CONTEXTUALISED, 1);

                            updatedCount += database.update(TABLE_NAME, values, EVENT_ID + " LIKE ?", new String[]{key});
                        }
                    }
                } finally {
                    cursor.close();
                }
                database.setTransactionSuccessful();
                modifiedCount = updatedCount;
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()){
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }
        return modifiedCount;
    }

    /**
     * Clears sl_queued on each listed event and sets sl_sent to 1 on success or 0 on failure.
     * After a failure the row again matches the unsent filter, so the next takeUnsentEvents picks
     * it up for another try. Returns the number of rows changed, or 0 if the transaction is rolled
     * back.
     */
    public final int updateSentStatus(@NonNull List<ContainerConsumptionEvent> events, boolean success)
    {
        int modifiedCount = 0;
        try {
            openDatabase();
            if(database.isOpen()) {
                database.beginTransaction();
                    // One update per event, so any number of events can be settled in this
                    // transaction.
                    String filter = EVENT_ID + " = ?";
                    // Ids are gathered first so the update loop below runs one single-id statement
                    // per event.
                    String[] filterValues = new String[events.size()];

                    for(int index=0; index < filterValues.length; index++){
                        filterValues[index] = events.get(index).getEventId();
                    }
                    ContentValues values = new ContentValues();
                    values.put(SL_QUEUED, 0);
                    values.put(SL_SENT, (success ? 1 : 0));

                    int updatedCount = 0;
                    for(int index=0; index < filterValues.length; index++){
                        // Each call changes the row with that event id; an id with no row adds 0
                        // to the count.
                        updatedCount += database.update(TABLE_NAME, values, filter, new String[]{filterValues[index]});
                    }
                    modifiedCount += updatedCount;
                database.setTransactionSuccessful();
            }
        } catch (IllegalStateException ignored) {
        } catch (SQLException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if(database.isOpen()){
                    database.endTransaction();
                    database.close();
                }
            } catch (Exception ignored) {

            }
        }

        return modifiedCount;
    }
}
