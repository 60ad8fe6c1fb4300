/*
 * Keeps schedules received as JSON in the SQLite "schedules" table and keeps their media files and
 * the player in step with them. saveSchedule converts item times from seconds to milliseconds,
 * registers each distinct file with DownloadCache in the same transaction as the row insert, then
 * posts syncPending or restarts ScheduleManager, and finally prunes older rows through
 * deleteSchedule. syncPending re-checks file state for the rows it selects, writes any changed
 * status, and hands at most one row's pending list to the download queue. toJson and buildPayload
 * turn stored data back into the seconds-based form, with content URIs granted to the player. The
 * static firstRun and lastUris fields are shared by every call.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.schedule.ScheduleRefresher;
import app.time.TimeSource;
import app.auth.ReceiverHandler;
import app.amqp.ScheduleManager;
import model.FileName;
import model.FileStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ScheduleStore {

	/**
	 * Holds the list last accepted by setUris; exportState adds it under "u" when it is non-null,
	 * and setUris compares against it to skip restarts that would change nothing.
	 */
	public static JSONArray lastUris;
	
	/**
	 * Replaces per-file URIs with a shared template list: "uri" holds each distinct base URI with
	 * "%S%" in place of the file name, and "store" maps a file name to its index when that index
	 * is not 0. Example: two files in one directory give one "uri" entry and an empty "store"; a
	 * third file in another directory adds a second entry and stores index 1.
	 */
	public static JSONObject buildPayload(
			Context context, final String json, String gid) throws JSONException {
		JSONObject payload = new JSONObject(json);
		
		HashMap<FileName, String> files = collectFiles(payload, gid);
		
		ArrayList<String> uris = new ArrayList<>();
		
		JSONObject store = new JSONObject();
		for (Map.Entry<FileName, String> e : files.entrySet()) {
			
			String fileName = e.getKey().fileName();
			String path = e.getValue();
			
			// A null path means loadPaths found no cached copy, so the file appears in neither
			// "store" nor "uri".
			if (path != null) {
				File file = DownloadCache.getFile(DownloadCache.expandPath(path), fileName);
				
				// getUriForFile throws IllegalArgumentException when the file lies outside the
				// paths configured for this authority.
				Uri fileUri = FileProvider.getUriForFile(context, "com.example.fileprovider", file);
				
				/* Grant read permission on the file to the player */
				context.grantUriPermission(
						"com.example.player", 
						fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				String uri = fileUri.toString();
				
				/* Replace the file name with a placeholder and collect the unique base URIs */
				uri = uri.replace(File.separator + Uri.encode(fileName), "/%S%");
				
				// Positions in uris are the indexes the player resolves, so the first distinct
				// base gets 0; if the encoded name was not found in the URI, the unchanged URI
				// becomes its own entry.
				int index = uris.indexOf(uri);
				if (index < 0) {
					uris.add(uri);
					index = uris.size() - 1;
				}
				
				/* Index 0 is the default and is not stored */
				if (index != 0) {
					store.put(fileName, index);
				}
			}
		}
		
		// Any "store" or "uri" keys already in the parsed JSON are overwritten.
		payload.put("store", store);
		
		JSONArray uriArray = new JSONArray();
		for (String uri : uris) {
			uriArray.put(uri);
		}
		payload.put("uri", uriArray);
		
		return payload;
	}
	
	/**
	 * Cleared by the first syncPending call only; until then that call also selects status 3 rows
	 * and passes true to queryFiles.
	 */
	public static boolean firstRun = true;
	
	/**
	 * Needs "id", "items", "schedule" and a "start" object with "time" and "local"; a
	 * JSONException from these is rethrown unchecked. A "gid" in the JSON overrides the parameter.
	 * Items are changed in place, so the caller's object ends up holding milliseconds.
	 */
	public static void saveSchedule(final ReceiverHandler receiver, JSONObject schedule, final String gid, String filePath) {
		try {
			final JSONObject json = schedule;
			String id = json.getString("id");
			JSONObject items = json.getJSONObject("items");
			
			// Keyed by the raw file string, so a file named by several items yields one
			// PendingDownload, built from the first item that has both etag and size.
			HashMap<String, Boolean> files = new HashMap<String, Boolean>();
			
			final EntryList fileList;
			
			String buildingId;
			if (json.has("gid")) {
				buildingId = json.getString("gid");
			} else {
				buildingId = gid;
			}

			EntryList list = new EntryList();
			
			Iterator<String> keys = items.keys(); 
			
			while (keys.hasNext()) {
				// An item that fails (no etag or size, or a malformed value) leaves the others to go on.
				try {
					String key = keys.next();
					
					JSONObject item = items.getJSONObject(key);

					// A missing "type" throws and skips the item; "weeklySh" items stay in items
					// unconverted and are still stored.
					if ("weeklySh".equals(item.getString("type"))) {
						continue;
					}
					
					if (item.has("duration")) {
						// Rounds seconds to whole milliseconds: 2.5 becomes 2500 and 0.0004
						// becomes 0.
						item.put("duration", (int) Math.round(item.getDouble("duration") * 1000d));
					}
					
					if (item.has("start")) {
						item.put("start", (int) Math.round(item.getDouble("start") * 1000d));
					}
					
					if (item.has("end")) {
						item.put("end", (int) Math.round(item.getDouble("end") * 1000d));
					}
					
					Object fileObj = item.opt("file");
					
					if (fileObj instanceof String) {
						String file = (String)fileObj;
						
						if (!files.containsKey(file)) {
						
							FileName fname = new FileName(file, buildingId);
							
							String etag = item.getString("etag");
							long size = item.getLong("size");
							
							list.add(new PendingDownload(-1, size, fname, etag));
						
							files.put(file, true);
						}
					}
				} catch (Exception e) {
				}
			}
			
			fileList = list;
			
			JSONObject time = json.getJSONObject("start");
			
			long start = time.getLong("time");
			final boolean local = time.getBoolean("local");
			final boolean sightly = time.optBoolean("sightly");
			
			// Non-local times are shifted by the offset for that instant, read under the
			// TimeSource class lock; an offset of 3600000 adds 3600000 to start.
			if (!local) {
				synchronized (TimeSource.class) { 
					int offset = TimeSource.instance.timeZone.getOffset(start);
					start = start + (offset);
				}
			}

			final ReceiverHandler manager = receiver;
			
			String scheduleId;
			long now;
			
			{
				SQLiteOpenHelper helper = new FileDbHelper(manager.context);
				
				SQLiteDatabase db = null;
				boolean downloadsNeeded;
				
				try {
					scheduleId = json.getString("schedule");
					
					// File registration and the row insert share one transaction; anything thrown
					// before setTransactionSuccessful makes endTransaction in the finally roll
					// both back.
					db = helper.getWritableDatabase();
					
					db.beginTransaction();
					
					// Its result picks the row status below and which follow-up runs.
					downloadsNeeded = DownloadCache.insertOrUpdate(db, fileList, start, filePath);
					
					ContentValues values = new ContentValues();
					
					// Only items, id and flags go into the json column; start and schedule live in
					// their own columns and toJson puts them back. portalTime marks a start that
					// was shifted above.
					JSONObject refinedJson = new JSONObject();
					refinedJson.put("items", items);
					refinedJson.put("id", id);
					if (!local) {
						refinedJson.put("portalTime", true);
					}
					if (sightly) {
						refinedJson.put("sightly", true);
					}
					if (json.has("transitions")) {
						JSONObject transitions = json.getJSONObject("transitions");
						refinedJson.put("transitions", transitions);
					}
					
					values.put("json", refinedJson.toString());
					values.put("media", id);
					values.put("schedule", scheduleId);
					values.put("gid", buildingId);
					values.put("start", start);
					values.put("local", local ? 1 : 0);
					// 1 means files are still to be fetched and 3 means every file is in place; each
					// leads to a different follow-up below.
					values.put("status", downloadsNeeded? 1 : 3);
					
					db.insert("schedules", null, values);
					
					db.setTransactionSuccessful();
					
					if (downloadsNeeded) 
					{
						// syncPending is posted to the receiver instead of being run while this
						// transaction is still open.
						manager.post(new Runnable() {
							
							@Override
							public void run() {
								syncPending(manager, true);
							}
						});
					} 
					else 
					{
						
						ScheduleManager.restart();
					}
				} finally {
					if (db != null) {
						db.endTransaction();
					}
					helper.close();
				}
			}
			
			ArrayList<String> removeList = new ArrayList<>();
			
			{
				SQLiteOpenHelper helper = null;
				SQLiteDatabase db = null;
				Cursor c = null;
				
				// Any error here is swallowed, so the save still succeeds and only the names
				// collected so far are removed.
				try {
					helper = new FileDbHelper(manager.context);
					
					db = helper.getReadableDatabase();
					
					String[] projection = {"schedule", "status", "start"};
		
					// Newest start first. Rows are kept until a row with a past start and status 3
					// is found; that row and the next five are kept, and every later row not in
					// status 2, other than the one just saved, is queued for removal. Example,
					// past rows P1 (3), P2 to P6, P7 (1), P8 (2): P2 to P6 use up the buffer, P7
					// is removed and P8 is kept.
					c = db.query("schedules", projection, null, null, null, null, "start DESC");
					
					if (c != null && c.getCount() > 0) {
						
						// once a past schedule with status 3 is found, skip a buffer
						// of older schedules and remove the rest that are not status 2
						
						boolean priorNotReady = false;
						
						int bufferSize = 5;
						
						// Read once, so every row is compared with the same instant.
						now = TimeSource.now();
						
						while (c.moveToNext()) {
							
							int sc = c.getColumnIndex("start");
							long s = c.getLong(sc);
							
							int sid = c.getColumnIndex("status");
							int status = c.getInt(sid);
							
							int schedCol = c.getColumnIndex("schedule");
							String sched = c.getString(schedCol);
							
							if (status != 2 && priorNotReady && bufferSize == 0) {
								if (!scheduleId.equals(sched)) {
									removeList.add(sched);
								}
							}
							
							if (priorNotReady) {
								if (bufferSize != 0) {
									bufferSize--;
								}
								
								continue;
							}
							
							// start is in past
							if (s < now) {
								if (status == 3) priorNotReady = true;
								
								continue;
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (c != null) c.close();
					if (db != null) db.close();
					if (helper != null) helper.close();
				}
			}
			
			/*
			 * Remove the collected schedules.
			 * This also releases all associated media.
			 */
			
			for (String scheduleToDelete : removeList) {
				
				try {
					// Each deletion stands alone, so one failure does not stop the rest; each
					// successful one also posts an UpdateRunnable.
					deleteSchedule(manager, scheduleToDelete, true);
				} catch (Exception e) {
				}
			}
		} catch (JSONException e) {
			// Lets the checked JSONException leave a method that does not declare it.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Collects the distinct FileNames of the row's items under the row's gid, releases them in
	 * DownloadCache with the row's start, and deletes the row, all in one transaction. With no
	 * matching row, start stays 0 and an empty list is released.
	 */
	public static void deleteSchedule(
			ReceiverHandler manager, String schedule, boolean updatePlayer) {
		try {
			SQLiteDatabase db = null;
			SQLiteOpenHelper helper = new FileDbHelper(manager.context);
			
			try {
				db = helper.getWritableDatabase();
				
				db.beginTransaction();
				
				long start = 0;
				
				HashMap<FileName, Boolean> list = new HashMap<FileName, Boolean>();
				
				String[] projection = {"_id", "gid", "start", "json"};
				
				Cursor c = null;
							
				try {
					c = db.query("schedules", projection, "schedule=?", new String[] { schedule }, 
							null, null, null);
					
					// Only the first matching row supplies gid, start and files, while the delete
					// below removes every row with this schedule id.
					if (c != null && c.getCount() > 0 && c.moveToNext()) {
						String gid = c.getString(c.getColumnIndex("gid"));
						start = c.getLong(c.getColumnIndex("start"));
						
						JSONObject json = new JSONObject(
								c.getString(c.getColumnIndex("json")));
						JSONObject items = json.getJSONObject("items");
						
						for (Iterator<String> i = items.keys(); i.hasNext();) {
							String key = i.next();
							JSONObject item = items.getJSONObject(key);
							Object fileObj = item.opt("file");
							
							if (fileObj instanceof String) {
								
								String file = (String)fileObj;
								
								FileName fname = new FileName(file, gid);
								list.put(fname, true);
							}
						}
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
				
				ArrayList<FileName> files = new ArrayList<FileName>();
				files.addAll(list.keySet());
				
				DownloadCache.releaseFiles(db, files, start);
		
				db.delete("schedules", "schedule=?", new String[] { schedule });
				
				db.setTransactionSuccessful();
				
				if (updatePlayer) {
					// Posted only when the caller asks; removeStale passes false so that it does
					// not trigger one sync per row.
					manager.post(new UpdateRunnable(manager));
				}
				
			} finally {
				if (db != null) {
					db.endTransaction();
				}
				helper.close();
			}
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Deletes each stored schedule whose id is not in list and returns true if any such row was
	 * found, even when its delete threw. Each deleteSchedule opens its own helper and transaction
	 * while this cursor is still open.
	 */
	public static boolean removeStale(ReceiverHandler manager, ArrayList<String> list) {
		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		
		boolean removed = false;
		
		try {
			helper = new FileDbHelper(manager.context);
			
			db = helper.getWritableDatabase();
			
			String[] projection = {"schedule"};
			
			Cursor c = db.query("schedules", projection, null, null, null, null, null);
			
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					String schedule = c.getString(c.getColumnIndex("schedule"));
					
					if (!list.contains(schedule)) {
						try {
							ScheduleStore.deleteSchedule(manager, schedule, false);
						} catch (Exception e) {
						}
						removed = true;
					}
				}
			}
			if (c != null) {
				c.close();
			}
		} finally {
			if (db != null) {
				db.close();
			}
			if (helper != null) {
				helper.close();
			}
		}
		
		return removed;
	}
	
	/**
	 * Reverses the storage form: millisecond ints become second doubles, "start" is rebuilt from
	 * the columns, holding the already shifted time, and "schedule" is restored. weeklySh items
	 * stay as stored.
	 */
	public static JSONObject toJson(ScheduleRow c) throws JSONException {
		JSONObject json = new JSONObject(c.json);
		JSONObject items = json.getJSONObject("items");

		for (Iterator<String> i = items.keys(); i.hasNext();) {
			// As in saveSchedule, an item that fails leaves the others to go on.
			try {
				String key = i.next();
				JSONObject item = items.getJSONObject(key);

				if ("weeklySh".equals(item.getString("type"))) {
					continue;
				}

				if (item.has("duration")) {
					// Integer milliseconds divided by 1000.0 give seconds as a double, so 1500
					// becomes 1.5.
					item.put("duration", item.getInt("duration")/1000.0);
				}

				if (item.has("start")) {
					item.put("start", item.getInt("start")/1000.0);
				}

				if (item.has("end")) {
					item.put("end", item.getInt("end")/1000.0);
				}
			} catch (Exception e) {
			}
		}

		JSONObject time = new JSONObject();
		time.put("local", c.local);
		time.put("time", c.start);
		
		json.put("start", time);
		json.put("schedule", c.schedule);
		
		return json;
	}
	
	/**
	 * For each row with status 2 or 1, and 3 on the first call, asks queryFiles for the current
	 * file state and writes it back when it changed. The first status 2 row found, outside the
	 * first run, gets its pending downloads enqueued; otherwise the queue is reset.
	 * ScheduleManager restarts at the end when updatePlayer was true or any row changed.
	 */
	public static void syncPending(ReceiverHandler receiver, boolean updatePlayer) {
		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		
		boolean dequeued = false;
		
		try {
			helper = new FileDbHelper(receiver.context);
			db = helper.getWritableDatabase();
			
			String[] projection = {"_id", "json", "status", "gid"};
			
			// Built only from fixed status numbers, so the IN list needs no bound arguments.
			String criteria = "2,1";

			/* the first sync also includes status 3 */
			boolean wasFirstRun = firstRun;
			// firstRun is cleared before the query, so a first call that then fails still counts
			// as done.
			if (wasFirstRun) {
				firstRun = false;
				criteria += ",3";
			}
			
			c = db.query("schedules", projection, "(status IN (" + criteria + "))", 
					null, null, null, null);
			
			if (c != null && c.getCount() > 0) {
				while (c.moveToNext()) {
					int status = c.getInt(c.getColumnIndex("status"));
					long id = c.getLong(c.getColumnIndex("_id"));
					
					JSONObject json = new JSONObject(c.getString(c.getColumnIndex("json")));
					JSONObject items = json.getJSONObject("items");
					
					String gid = c.getString(c.getColumnIndex("gid"));
					
					HashMap<FileName, Boolean> files = new HashMap<FileName, Boolean>();
					
					for (Iterator<String> i = items.keys(); i.hasNext();) {
						String k = i.next();
						JSONObject obj = items.getJSONObject(k);
						
						Object fileObj = obj.opt("file");
						if (fileObj instanceof String) {
							FileName fname = new FileName((String)fileObj, gid);
							files.put(fname, true);
						}
					}
					
					EntryList pendingList = new EntryList();
					
					FileStatus fstatus = 
							DownloadCache.queryFiles(gid,
									files.keySet().toArray(new FileName[0]), 
									    db, wasFirstRun, pendingList);
					
					String failedFile = fstatus.file;
					// queryFiles names the failing file; this loop swaps that name for the key of
					// the first item using it. Example: items {"a": {"file": "x.mp4"}} with
					// failure "x.mp4" store "a"; with no match the name is kept.
					if (failedFile != null) {

						// get resource ID for failedFile
						
						for (Iterator<String> i = items.keys(); i.hasNext();) {
							String k = i.next();
							JSONObject obj = items.getJSONObject(k);
							
							Object fileObj = obj.opt("file");
							
							if (fileObj instanceof String && ((String)fileObj).equals(failedFile)) {
								fstatus.file = k;
								break;
							}
						}
					}
					
					int status2 = fstatus.state;
					// A change to 3 also calls ScheduleRefresher.refresh, and the finally still
					// requests a player restart if that call throws.
					if (failedFile != null || status2 != status) {
						updateStatus(fstatus, id, db);
						
						if (status2 == 3) {
							try {
								ScheduleRefresher.refresh();
							} finally {
								updatePlayer = true;
							}
						} else {
							updatePlayer = true;
						}
					}

					// Only one row's list is enqueued per sync and none on the first run; setting
					// dequeued also stops the reset below.
					if (!wasFirstRun && status2 == 2 && !dequeued) {
						DownloadCache.enqueueDownloads(id, pendingList);
						dequeued = true;
					}
				}
			}
			
			if (!dequeued) {
				try {
					DownloadCache.resetQueue();
				} catch (Exception e) {
					
				}
			}
		} catch (Exception e) {
			// a failure stops the sync without resetting the queue
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
			if (helper != null) {
				helper.close();
			}
		}
		
		// Runs after the database is closed, and also after a failure caught above.
		if (updatePlayer) {
			ScheduleManager.restart();
		}
	}
	
	/**
	 * Writes state and file onto the row by _id; a null file clears the column. The caller owns db
	 * and any transaction on it.
	 */
	public static void updateStatus(FileStatus fstatus, long id, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		
		values.put("status", fstatus.state);
		
		values.put("file", fstatus.file);
		
		db.update("schedules", values, "_id=?", new String[] { Long.toString(id) });
	}
	
	/**
	 * Returns one object per row in ascending start order; "portalTime" is added for non-local
	 * rows and "failedFile" only when set. The caller owns db; the cursor is closed here.
	 */
	public static JSONArray rowsToJson(SQLiteDatabase db) throws JSONException {
		JSONArray schedules = new JSONArray();
		
		String[] projection = {"_id", "start", "local", "status", "file", "media", "schedule"};
		Cursor c2 = db.query("schedules", projection, null, null, null, null, "start");
		
		if (c2 != null) { 
			try {
			if (c2.getCount() > 0) {
			while (c2.moveToNext()) {
				JSONObject j = new JSONObject();
				j.put("start", c2.getLong(c2.getColumnIndex("start")));
				if (c2.getInt(c2.getColumnIndex("local")) == 0) {
					j.put("portalTime", true);
				}
				
				j.put("status", c2.getLong(c2.getColumnIndex("status")));
				
				String failedFile = c2.getString(c2.getColumnIndex("file"));
				if (failedFile != null) {
					j.put("failedFile", failedFile);
				}

				j.put("id", c2.getString(c2.getColumnIndex("media")));
				j.put("schedule", c2.getString(c2.getColumnIndex("schedule")));
				
				schedules.put(j);
			}
			}
			} finally {
				c2.close();
			}
		}
		
		return schedules;
	}
	
	/**
	 * Maps each distinct FileName to null, then loadPaths fills in cached paths; if it throws,
	 * every path stays null and buildPayload skips those files. With a gid, each item's "file" in
	 * the passed JSON is rewritten to the full name.
	 */
	public static HashMap<FileName, String> collectFiles (
			JSONObject json, String gid) throws JSONException {
		JSONObject items = json.getJSONObject("items");
		
		HashMap<FileName, String> checkMap = new HashMap<>();
		
		for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject item = items.getJSONObject(key);
			
			Object fileObj = item.opt("file");
			
			if (fileObj instanceof String) {
				String file = (String)fileObj;
			
				FileName fname = new FileName(file, gid);
				checkMap.put(fname, null);
				
				// with a gid, store the full file name in the item
				if (gid != null) {
					item.put("file", fname.fileName());
				}
			}
		}
		
		try {
			DownloadCache.loadPaths(checkMap);
		} catch (Exception e) {
		}
		
		return checkMap;
	}

	public static ScheduleRow findRow(Context context, String scheduleId) {
		SQLiteDatabase db = null;
		SQLiteOpenHelper helper = null;

		ScheduleRow result = null;
		
		try {
			helper = new FileDbHelper(context);
			db = helper.getWritableDatabase();
			
			String[] projection = {"start", "local", "status", "json", "media", "schedule"};
			Cursor cursor = db.query("schedules", projection, "schedule=?", new String[] { scheduleId },
					null, null, null);
			
			// Exactly one match is required; zero or several rows return null.
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
				result = new ScheduleRow(cursor);
			}
			if (cursor != null) {
				cursor.close();
			}
		} finally {
			if (db != null) db.close();
			if (helper != null) helper.close();
		}
		
		return result;
	}
	
	/**
	 * Puts the rows array under "s" and lastUris under "u"; a JSONException from rowsToJson
	 * propagates after the database is closed.
	 */
	public static JSONObject exportState(Context context) throws JSONException {
		SQLiteOpenHelper helper = null;
		SQLiteDatabase db = null;
		
		JSONObject state = new JSONObject();
		
		try {
			helper = new FileDbHelper(context);
			db = helper.getWritableDatabase();
			
			state.put("s", rowsToJson(db));
			
			if (lastUris != null) {
				state.put("u", lastUris);
			}
		} finally {
			if (db != null) db.close();
			if (helper != null) helper.close();
		}
		
		return state;
	}
	
	/**
	 * Restarts ScheduleManager only when the list really changes. Two nulls or lists with equal
	 * elements return early; null against non-null, a length difference, any differing element or
	 * a JSONException while comparing counts as a change.
	 */
	public static void setUris(JSONArray uris) {
		if (lastUris == null && uris == null) {
			return; // nothing to do
		}

		if (lastUris != null && uris != null && lastUris.length() == uris.length()) {
			boolean same = true;
			try {
				for (int i = 0; i < lastUris.length(); i++) {
					if (!lastUris.getString(i).equals(uris.getString(i))) {
						same = false;
						break;
					}
				}
			} catch (JSONException e) {
				same = false;
			}
			
			if (same) return; // nothing to do
		}
		
		lastUris = uris;
		
		ScheduleManager.restart();
	}

	/* rethrows a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets the original checked exception leave as itself, and the
		// RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
