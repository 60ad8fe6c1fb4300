package app.download;

import android.database.Cursor;

public final class ScheduleRow {
	public final long start;
	public final String json, schedule;
	public final boolean local;
	
	/**
	 * Reads the current cursor row; media and status are read but not kept, and a missing column
	 * makes getColumnIndex return -1.
	 */
	public ScheduleRow(Cursor c) {
		start = c.getLong(c.getColumnIndex("start"));
		c.getString(c.getColumnIndex("media"));
		json = c.getString(c.getColumnIndex("json"));
		schedule = c.getString(c.getColumnIndex("schedule"));
		local = c.getInt(c.getColumnIndex("local")) != 0;
		c.getInt(c.getColumnIndex("status"));
	}
}
