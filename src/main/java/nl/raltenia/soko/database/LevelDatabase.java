package nl.raltenia.soko.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the Positions table of PositionDatabaseHelper.
 */
public class LevelDatabase {

    /**
     * Opens the positions database for writing with a transaction begun; the caller ends the
     * transaction and closes the database.
     */
    public static SQLiteDatabase open(final Context context) {
        // The caller owns the open transaction. It must call setTransactionSuccessful to keep the
        // work, then endTransaction, then close.
        SQLiteDatabase db = new PositionDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();
        return db;
    }

    /**
     * Inserts one Positions row.
     */
    public static void storeSolution(final Context context, final byte[] hash, final int moverX, final int moverY,
            final boolean isSolution, final int pushes, final int linearPushes, final int pushingSessions,
            final int boxChanges, final String udlr) {
        ContentValues values = new ContentValues();
        values.put("LevelSHA1", hash);
        // SQLite has no boolean type, so this is stored as 1 or 0. LevelVerifier.verify matches on
        // IsSolution = 1.
        values.put("IsSolution", isSolution ? 1 : 0);
        values.put("MoverX", moverX);
        values.put("MoverY", moverY);
        values.put("Pushes", pushes);
        values.put("LinearPushes", linearPushes);
        values.put("PushingSessions", pushingSessions);
        values.put("BoxChanges", boxChanges);
        values.put("Udlr", udlr);
        // This opens and closes its own connection, outside any transaction begun by open. If
        // insertOrThrow fails, the finally block still closes it.
        SQLiteDatabase db = new PositionDatabaseHelper(context).getWritableDatabase();
        try {
            db.insertOrThrow("Positions", null, values);
        } finally {
            db.close();
        }
    }
}
