/*
 * Stand-in for SQLCipher's DatabaseUtils (the two calls the SDK makes). SQLCipher's native libraries
 * never load on a Linux JVM, so the net.sqlcipher stand-in hands its work on to
 * android.database.sqlite; it takes the key and does not encrypt.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        return longForQuery(db, "select count(*) from " + table, null);
    }

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        SQLiteStatement statement = db.compileStatement(query);
        try {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    statement.bindString(i + 1, selectionArgs[i]);
                }
            }
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }
}
