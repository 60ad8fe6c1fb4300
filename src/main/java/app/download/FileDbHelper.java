/*
 * Opens files.db at schema version 3 and creates the schedules and files tables on first use. Any
 * version change drops both tables, clears the download directories and rebuilds the schema, so
 * stored rows are discarded rather than migrated.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages the SQLite database used for file downloads.
 * Stores two tables:
 *   - schedules: schedule entries with their JSON, media and status
 *   - files: file metadata (id, etag, status, path, size) for download management
 */
public final class FileDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "files.db";
    private static final int DB_VERSION = 3;

    public FileDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL, " +
                "media TEXT NOT NULL, gid TEXT DEFAULT NULL, schedule TEXT NOT NULL, status INTEGER DEFAULT 0, " +
                "file TEXT DEFAULT NULL, local INTEGER DEFAULT 1, start INTEGER);");
        // UNIQUE(id) lets the files table hold at most one row per id.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL, " +
                "etag TEXT NOT NULL, status INTEGER DEFAULT 0, path TEXT DEFAULT NULL, size INTEGER, " +
                "count INTEGER DEFAULT 0, date INTEGER,UNIQUE(id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS schedules");
            db.execSQL("DROP TABLE IF EXISTS files");
            // Cached files are removed together with their rows, inside the same transaction as
            // the drops.
            DownloadCache.clearDirectories();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Recreation runs after endTransaction, outside the transaction.
        onCreate(db);
    }
}
