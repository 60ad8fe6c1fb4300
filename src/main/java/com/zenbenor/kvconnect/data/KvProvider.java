/*
 * Serves read-only queries on the schedules collection. From stored schedules with status 3,
 * ordered by start, it returns the one in force at a given time and the start of the one that
 * follows. The caller passes that time as the first selection argument, and it is shifted by
 * TimeSource.offset before comparing. The matched schedule's JSON is rebuilt through
 * ScheduleStore.buildPayload, falling back to the stored text if that fails. Insert, update and
 * delete all throw.
 */
package com.zenbenor.kvconnect.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.time.TimeSource;

import org.json.JSONException;

import app.download.ScheduleStore;
import app.download.FileDbHelper;

public class KvProvider extends ContentProvider {

    public FileDbHelper dbHelper;

    private static final int SCHEDULES = 100;

    private static final int SCHEDULE_ID = 101;

    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.zenbenor.content", "schedules", SCHEDULES);
        // Registered for single ids, but query and getType accept only the collection URI and
        // throw for this match.
        uriMatcher.addURI("com.zenbenor.content", "schedules/#", SCHEDULE_ID);
    }

    public KvProvider() { };

    @Override
    public final boolean onCreate() {
        dbHelper = new FileDbHelper(getContext());
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case SCHEDULES:
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        Cursor cursor =  database.query("schedules", new String[] {
                "_id",
                "start",
                "json",
                "gid"
        }, "(status=3)", null, null, null, "start");

        // Needs selectionArgs with at least one element; Long.decode accepts decimal, hex with 0x
        // or # and octal with a leading 0, and throws NumberFormatException on other text.
        long ts = Long.decode(selectionArgs[0]);

        long end = TimeSource.offset() + ts;

        long matchingStart = Long.MIN_VALUE;
        long nextStart = Long.MIN_VALUE;
        String matchingJson = null; long matchingId = -1;
        String matchingGid = null;
        // With no rows, the original empty cursor with columns _id, start, json and gid is
        // returned instead of the three-column one.
        final int count = cursor.getCount();

        if (count > 0) {
            MatrixCursor c = new MatrixCursor(new String[] { "start", "json", "_id" });
            // Keep the last schedule that started by the end time; remember the first one after it.
            while (cursor.moveToNext()) {
                long s = cursor.getLong(cursor.getColumnIndex("start"));
                // Example: starts 100, 200, 300 and end 250 give match 200 and next 300; a start
                // equal to end still counts as a match.
                if (end < s) {
                    nextStart = s;
                    break;
                }
                matchingJson = cursor.getString(cursor.getColumnIndex("json"));
                matchingGid = cursor.getString(cursor.getColumnIndex("gid"));
                matchingId = cursor.getLong(cursor.getColumnIndex("_id"));
                matchingStart = s;
            }
            cursor.close();
            if (null != matchingJson) {
                final Object[] row = new Object[3];
                row[0] = matchingStart;
                try {
                    row[1] = ScheduleStore.buildPayload(getContext(), matchingJson, matchingGid).toString();
                } catch (JSONException e) {
                    // On malformed JSON the stored string is returned unchanged.
                    row[1] = matchingJson;
                }
                row[2] = matchingId;
                c.addRow(row);
            }
            // A row with id -2 carries only the start time of the next schedule.
            if (nextStart != Long.MIN_VALUE) {
                c.addRow(new Object[] { nextStart, "", -2 });
            }
            // If every start lies after end, the result holds only the id -2 row; if none does, it
            // holds only the match row.
            cursor = c;
        }

        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SCHEDULES:
                return "vnd.android.cursor.dir/com.zenbenor.content/schedules";
            default:
                throw new IllegalStateException("Unknown URI " + uri +
                        " with match " + uriMatcher.match(uri));
        }
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every write operation is refused, so the stored schedules can only be read through this
        // provider.
        throw new IllegalArgumentException("Insertion is not supported for " + uri);
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Insertion is not supported for " + uri);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new IllegalArgumentException("Insertion is not supported for " + uri);
    }

}
