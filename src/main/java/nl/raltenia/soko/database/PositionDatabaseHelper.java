package nl.raltenia.soko.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Underlying database helper class for stored positions.
 */
public class PositionDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Version for the database structure. (In case it needs to be upgraded).
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Filename for the database of positions.
     */
    private static final String DATABASE_NAME = "SOKOPLUSPLUS";

    /**
     * Constructor for the database helper class.
     *
     * @param context Context used to open the database.
     */
    public PositionDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the database model.
     *
     * @param db The database being created.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        StringBuilder str = new StringBuilder();
        // AUTOINCREMENT keeps IDs of deleted rows from being reused.
        str.append("CREATE TABLE Positions ( ID integer PRIMARY KEY AUTOINCREMENT,");
        str.append(" LevelSHA1 blob NOT NULL,");
        str.append(" IsSolution integer NOT NULL,");
        str.append(" MoverX integer NOT NULL,");
        str.append(" MoverY integer NOT NULL,");
        str.append(" Pushes integer NOT NULL,");
        str.append(" LinearPushes integer NOT NULL,");
        str.append(" PushingSessions integer NOT NULL,");
        str.append(" BoxChanges integer NOT NULL,");
        str.append(" Description text,");
        // When an insert omits Timestamp, SQLite fills in the current UTC time as text like
        // "2024-01-31 12:00:00".
        str.append(" Timestamp text NOT NULL DEFAULT CURRENT_TIMESTAMP,");
        str.append(" Udlr text NOT NULL");
        str.append(")");

        // SQLiteOpenHelper runs onCreate in one transaction, so a failing statement leaves no
        // half-built schema.
        db.execSQL(str.toString());
        // Looking rows up by level hash uses this index instead of a full table scan. onCreate
        // runs only for a new database file, so any schema change for existing installs needs a
        // higher DATABASE_VERSION and onUpgrade.
        db.execSQL("CREATE INDEX IX_Positions_SHA1 ON Positions (LevelSHA1)");
    }

    /**
     * Method executed for database upgrade.
     *
     * @param db         The database being upgraded.
     * @param oldVersion Old version of the database model.
     * @param newVersion New version of the database model.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only one schema version exists, so there is nothing to upgrade.
    }
}
