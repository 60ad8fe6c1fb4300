package app.download;

import android.database.Cursor;

public final class ScheduleRow {
	public final long start;
	public final String json, schedule;
	public final boolean local;
	
	/**
	 * Reads the current cursor row; a missing column makes getColumnIndex return -1.
	 */
	public ScheduleRow(Cursor c) {
		start = c.getLong(c.getColumnIndex("start"));
		json = c.getString(c.getColumnIndex("json"));
		schedule = c.getString(c.getColumnIndex("schedule"));
		local = c.getInt(c.getColumnIndex("local")) != 0;
	}
}
