package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;

import app.auth.DisplayUtil;
import app.auth.ProfileStore;
import app.auth.ReceiverHandler;
import app.time.TimeSource;
import model.CacheQueue;
import model.FileName;
import model.FileStatus;
import model.PathConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class DownloadCache {
    public static final DownloadCache INSTANCE;
    
    // Paths are stored in the database with these one-character markers in place of their common prefixes
    public static final String ROOT_MARKER = String.valueOf('\u0001');
    public static final String STORAGE_MARKER = String.valueOf('\u0002');
    public static final String EMULATED_MARKER = String.valueOf('\u0003');
    
    public Context context;
    public String appRoot;
    public WeakReference<ReceiverHandler> ownerRef;
    
    public boolean active = true;
    public int backoff = 1;
    
    public long queuedScheduleId = -1;
    
    static {
        INSTANCE = new DownloadCache();
    }
    
    public final void updateRow(long rowId, ContentValues values) {
        ReceiverHandler handlerHolder = this.ownerRef.get();
        if (handlerHolder == null) {
            return;
        }
        Context context = handlerHolder.context;
        SQLiteDatabase db = null;
        SQLiteOpenHelper dbHelper = null;
        try {
            dbHelper = new FileDbHelper(context);
            db = dbHelper.getWritableDatabase();
            db.update("files", values, "_id=?", new String[] { Long.toString(rowId) });
        }
        catch (Exception e) {
        }
        finally {
            if (db != null) {
                db.close();
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
    }
    
    public final String collapsePath(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceFirst(appRoot, ROOT_MARKER)
            .replaceFirst("/storage/emulated/", EMULATED_MARKER)
            .replaceFirst("/storage/", STORAGE_MARKER);
    }
    
    public static String expandPath(String str) {
        if (str == null) {
            return null;
        }
        String appRoot = DownloadCache.INSTANCE.appRoot;
        return str.replaceFirst(ROOT_MARKER, appRoot)
            .replaceFirst(EMULATED_MARKER, "/storage/emulated/")
            .replaceFirst(STORAGE_MARKER, "/storage/");
    }
    
    public static boolean isFileValid(String basePath, String fileName, String expectedMd5) {
        File file = getFile(basePath, fileName);
        if (!file.exists()) {
            return false;
        }
        if (expectedMd5 != null) {
            boolean hashMatches = false;
            if (!TextUtils.isEmpty(expectedMd5)) {
                try {
                    String actualHash = DisplayUtil.md5(file);
                    if (actualHash != null && actualHash.equalsIgnoreCase(expectedMd5)) {
                        hashMatches = true;
                    }
                } catch (Exception e) {
                }
            }
            if (!hashMatches) {
                file.delete();
                return false;
            }
        }
        return true;
    }
    
    public static String reserveSpace(long requiredBytes) {
        DownloadCache manager = INSTANCE;
        
        while (true) {
            // Check each candidate cache root for enough free space; the first root
            // keeps a larger reserve than the following ones
            double reserveFactor = 0.02d;
            long reservedBytes = 134217728L; // 128 MB
            long bestFreeBytes = 0;
            for (String rootDir : PathConfig.INSTANCE.storageRoots) {
                StatFs stat = new StatFs(rootDir);
                long blockSize = stat.getBlockSizeLong();
                long scaledBytes = Math.round(stat.getBlockCountLong() * blockSize * reserveFactor);
                if (scaledBytes >= reservedBytes) {
                    reservedBytes = scaledBytes;
                }
                
                long freeBytes = stat.getAvailableBlocksLong() * blockSize - reservedBytes;
                if (requiredBytes < freeBytes) {
                    return rootDir; // enough space here
                }
                if (bestFreeBytes < freeBytes) {
                    bestFreeBytes = freeBytes;
                }
                reserveFactor = 0.0d;
                reservedBytes = 10485760L; // 10 MB
            }
            
            while (true) {
                // Not enough space - try to reclaim by deleting old cached downloads
                long bytesToFree = requiredBytes - bestFreeBytes;
                
                SQLiteOpenHelper helper = new FileDbHelper(manager.context);
                Cursor cursor = null;
                
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    String[] columns = {"_id", "id", "date", "size"};
                    cursor = db.query("files", columns, "(status=" + 2 + ")", null, null, null, "date,size");
                    
                    if (cursor != null && cursor.getCount() != 0) {
                        while (cursor.moveToNext() && bytesToFree > 0) {
                            long fileSize = cursor.getLong(cursor.getColumnIndex("size"));
                            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                            String idRaw = cursor.getString(cursor.getColumnIndex("id"));
                            
                            String[] parts = idRaw.split("_");
                            String prefix = null;
                            if (parts.length == 2) {
                                prefix = parts[0];
                                idRaw = parts[1];
                            }
                            if (prefix != null) {
                                idRaw = prefix + "_" + idRaw;
                            }
                            deleteFile(idRaw);
                            db.delete("files", "_id=?", new String[] { Long.toString(rowId) });
                            bytesToFree -= fileSize;
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                    helper.close();
                }
                
                if (bytesToFree <= 0) {
                    break; // check the storage roots again
                }
                
                ReceiverHandler ownerHolder = manager.ownerRef.get();
                if (ownerHolder == null) {
                    return null;
                }
                
                // Still short of space: pick a schedule whose files can be released
                String scheduleToDelete = null;
                SQLiteOpenHelper scheduleHelper = null;
                Cursor scheduleCursor = null;
                SQLiteDatabase db = null;
                try {
                    scheduleHelper = new FileDbHelper(ownerHolder.context);
                    db = scheduleHelper.getReadableDatabase();
                    String[] projection = {"schedule", "status", "start"};
                    scheduleCursor = db.query("schedules", projection, null, null, null, null, "start DESC");
                    
                    if (scheduleCursor != null && scheduleCursor.getCount() > 0) {
                        long currentTime = TimeSource.now();
                        boolean hasRunning = false;
                        
                        while (scheduleCursor.moveToNext()) {
                            long startTime = scheduleCursor.getLong(scheduleCursor.getColumnIndex("start"));
                            int statusCode = scheduleCursor.getInt(scheduleCursor.getColumnIndex("status"));
                            String scheduleName = scheduleCursor.getString(scheduleCursor.getColumnIndex("schedule"));
                            
                            if (statusCode != 2) {
                                if (statusCode == 5 || statusCode == 4 || hasRunning) {
                                    scheduleToDelete = scheduleName;
                                }
                            }
                            
                            if (!hasRunning && startTime < currentTime && statusCode == 3) {
                                hasRunning = true;
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (scheduleCursor != null) scheduleCursor.close();
                    if (db != null) db.close();
                    if (scheduleHelper != null) scheduleHelper.close();
                }
                
                boolean deleted = false;
                if (scheduleToDelete != null) {
                    try {
                        ScheduleStore.deleteSchedule(ownerHolder, scheduleToDelete, true);
                        deleted = true;
                    } catch (Exception e) {
                    }
                }
                if (!deleted) {
                    return null;
                }
            }
        }
    }
    
    public static void resetQueue() {
        DownloadCache manager = INSTANCE;
        if (manager.queuedScheduleId != -1) {
            manager.queuedScheduleId = -1;
            CacheQueue.cancel(1);
        }
    }
    
    public static FileStatus queryFiles(String excludeName, FileName[] requests, SQLiteDatabase db, boolean resetTo0, EntryList pendingList) {
        FileStatus res = new FileStatus();
        if (requests.length == 0) {
            return res;
        }
        int status = 5;
        Cursor cursor = null;
        try {
            String[] columns = {"_id", "id", "status", "path", "etag", "size"};
            ArrayList<String> placeholders = new ArrayList<>();
            for (int i = 0; i < requests.length; i++) {
                placeholders.add("?");
            }
            int count = requests.length;
            String[] params = new String[count];
            for (int i = 0; i < count; i++) {
                params[i] = requests[i].fullName();
            }
            cursor = db.query("files", columns, "id in (" + TextUtils.join(",", placeholders) + ")", params, null, null, null);
            if (cursor != null) {
                int rows = cursor.getCount();
                if (rows == requests.length) {
                    status = 3;
                    while (cursor.moveToNext()) {
                        int statusVal = cursor.getInt(cursor.getColumnIndex("status"));
                        String idStr = cursor.getString(cursor.getColumnIndex("id"));
                        FileName fileName = new FileName(idStr);
                        if (statusVal == 4) {
                            res.file = fileName.nameExcluding(excludeName);
                            status = 5;
                            break;
                        }
                        if (statusVal == 5) {
                            res.file = fileName.nameExcluding(excludeName);
                            status = 6;
                            break;
                        }
                        if (statusVal == 3) {
                            res.file = fileName.nameExcluding(excludeName);
                            status = 4;
                            break;
                        }
                        if (statusVal != 1) {
                            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                            String etag = cursor.getString(cursor.getColumnIndex("etag"));
                            long totalSize = cursor.getLong(cursor.getColumnIndex("size"));
                            PendingDownload pendingDownload = new PendingDownload(rowId, totalSize, fileName, etag);
                            pendingList.add(pendingDownload);
                            status = 2;
                        }
                        else if (resetTo0 && statusVal == 1) {
                            String etag = cursor.getString(cursor.getColumnIndex("etag"));
                            String pathRaw = cursor.getString(cursor.getColumnIndex("path"));
                            String basePath = expandPath(pathRaw);
                            if (!isFileValid(basePath, fileName.fileName(), etag)) {
                                // The file on disk is missing or damaged: mark it for download again
                                ContentValues updates = new ContentValues();
                                updates.put("status", Integer.valueOf(0));
                                db.update("files", updates, "_id=?", new String[]{Long.toString(cursor.getLong(cursor.getColumnIndex("_id")))});
                                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                                long totalSize = cursor.getLong(cursor.getColumnIndex("size"));
                                PendingDownload pendingDownload = new PendingDownload(rowId, totalSize, fileName, etag);
                                pendingList.add(pendingDownload);
                                status = 2;
                            }
                        }
                    }
                }
            }
        } finally {
           if (cursor != null) {
                cursor.close();
            } 
        }
        res.state = status;
        return res;
    }
    
    public static void enqueueDownloads(long scheduleId, EntryList pendingList) {
        DownloadCache manager = INSTANCE;
        if (scheduleId != manager.queuedScheduleId) {
            manager.queuedScheduleId = scheduleId;
            CacheQueue.cancel(1);
            Collections.sort(pendingList, new StartDescComparator());
            for (int i = 0; i < pendingList.size(); i++) {
                PendingDownload item = pendingList.get(i);
                long totalSize = item.totalSize;
                String etag = item.etag;
                FileName key = item.fileName;
                long rowId = item.rowId;
                StatusUpdater callback = new StatusUpdater(key, rowId);
                DownloadJob task = new DownloadJob(etag, totalSize, key, rowId, callback);
                CacheQueue.queue.add(task);
            }
            CacheQueue.start(0);
        }
    }
    
    public static boolean insertOrUpdate(SQLiteDatabase db, EntryList inputList, long timestamp, String basePathPreload) {
        if (inputList.isEmpty()) {
            return false;
        }
        EntryList originalRequests = null;
        if (basePathPreload != null) {
            originalRequests = inputList.clone();
        }
        boolean needsDownload = false;
        Cursor cursor = null;
        try {
            String[] columns = {"_id", "id", "date", "status", "path", "etag", "count"};
            cursor = queryByKeys(db, columns, inputList);
            if (cursor != null && cursor.getCount() > 0) {
                ContentValues updates = new ContentValues();
                while (cursor.moveToNext()) {
					FileName nameFile;
                    nameFile = new FileName(cursor.getString(cursor.getColumnIndex("id")));					
                    int statusVal = cursor.getInt(cursor.getColumnIndex("status"));
					
						String pathRaw = cursor.getString(cursor.getColumnIndex("path"));
						String pathRes = expandPath(pathRaw);
						int count = cursor.getInt(cursor.getColumnIndex("count"));
						long oldTimestamp = cursor.getLong(cursor.getColumnIndex("date"));
			
					switch(statusVal)
					{
						case 0:
							needsDownload = true;
						break;
						
						case 1:
                            if (!isFileValid(pathRes, nameFile.fileName(), null)) {
                                needsDownload = true;
                                statusVal = 0;
                            }
						break;
						
						case 2:						
							oldTimestamp = 0x7FFFFFFFFFFFFFFFL;
							// fall through
						case 3: 
						case 4: 
						case 5: 
                            String etag = cursor.getString(cursor.getColumnIndex("etag"));
                            if (!isFileValid(pathRes, nameFile.fileName(), etag)) {
                                needsDownload = true;
                                statusVal = 0;
                            }
                            else {
								statusVal = 1;
                            }
						break;
						
						default:
						break;
					}					

					updates.put("status", statusVal);
                    if (timestamp <= oldTimestamp) {
                        oldTimestamp = timestamp;
                    }
                    updates.put("date", oldTimestamp);
                    updates.put("count", count + 1);
					db.update("files", updates, "_id=?", new String[] { Long.toString(cursor.getLong(cursor.getColumnIndex("_id"))) });

                    // Entries already in the table are not inserted again
                    Iterator<PendingDownload> iterator = inputList.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().fileName.equals(nameFile)) {
                            iterator.remove();
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		
        ContentValues rows = new ContentValues();
        rows.put("date", Long.valueOf(timestamp));
        rows.put("status", 0);
        for (PendingDownload pd : inputList) {
            rows.put("id", pd.fileName.fullName());
            rows.put("etag", pd.etag);
            rows.put("size", Long.valueOf(pd.totalSize));
            rows.put("count", 1);
            db.insert("files", null, rows);
            needsDownload = true;
        }
        if (basePathPreload != null) {
            // Move preloaded files into the cache
            resetQueue();
            DownloadCache manager = INSTANCE;
            cursor = null;
            try {
                String[] columns = {"_id", "id", "status", "size"};
                cursor = queryByKeys(db, columns, originalRequests);
                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues updates = new ContentValues();
                    needsDownload = false;
                    while (cursor.moveToNext()) {
                        if (cursor.getInt(cursor.getColumnIndex("status")) == 1) {
                            continue;
                        }
						
                        FileName fileName = new FileName(cursor.getString(cursor.getColumnIndex("id")));
                        File inputFile = new File(basePathPreload + fileName.name);
                        long size = cursor.getLong(cursor.getColumnIndex("size"));
                        if (inputFile.exists() && inputFile.length() == size) {
                            String targetRoot = reserveSpace(size);
                            File targetFile = new File(joinPath(targetRoot, fileName.fileName()));							
                            try {
                                ProfileStore.copyFile(inputFile, targetFile);
								{
									String targetName = fileName.fileName();
									
									File partialFile = null;
									for (String cacheRootDir : PathConfig.INSTANCE.storageRoots) {
										File candidate = CacheQueue.partialFile(cacheRootDir, targetName);
										if (candidate.exists()) {
											partialFile = candidate;
											break;
										}
									}
									
									if (partialFile != null)
										partialFile.delete();
								}	

                                try {
                                    updates.put("status", 1);
                                    updates.put("path", manager.collapsePath(targetRoot));
                                    String rowId = Long.toString(cursor.getLong(cursor.getColumnIndex("_id")));
                                    db.update("files", updates, "_id=?", new String[]{rowId});
                                    continue;
                                } catch (Exception ex) {
                                }
                            } catch (Exception ex) {
                            }
                        }
                        needsDownload = true;
                    }
                } else {
                    needsDownload = false;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return needsDownload;
    }
    
    public static Cursor queryByKeys(SQLiteDatabase db, String[] columns, EntryList items) {
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> params = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            params.add(items.get(i).fileName.fullName());
            ids.add("?");
        }
        return db.query("files", columns, "id in (" + TextUtils.join(",", ids) + ")", params.toArray(new String[params.size()]), null, null, null);
    }
    
    public static void releaseFiles(SQLiteDatabase db, ArrayList<FileName> files, long timestamp) {
        if (files.isEmpty()) {
            return;
        }
        Cursor cursor = null;
        try {
            String[] columns = {"_id", "id", "status", "path", "count"};
            ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                ids.add("?");
            }
            String selection = "id in (" + TextUtils.join(",", ids) + ")";
            int count = files.size();
            String[] params = new String[count];
            for (int i = 0; i < count; i++) {
                params[i] = files.get(i).fullName();
            }
            cursor = db.query("files", columns, selection, params, null, null, null);
            if (cursor != null) {
                int rows = cursor.getCount();
                if (rows > 0) {
                    ContentValues updates = new ContentValues();
                    updates.put("count", 0);
                    updates.put("status", 2);
                    updates.put("date", Long.valueOf(timestamp));
                    ContentValues countUpdates = new ContentValues();

                    while (cursor.moveToNext()) {
                        FileName name = new FileName(cursor.getString(cursor.getColumnIndex("id")));
                        int refCount = cursor.getInt(cursor.getColumnIndex("count"));
                        int remaining = refCount - 1;
                        long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String pathRaw = cursor.getString(cursor.getColumnIndex("path"));
                        String basePath = expandPath(pathRaw);                        
                        if (remaining <= 0) {

                            if (!isFileValid(basePath, name.fileName(), null)) {
                                String fileName1 = name.fileName();
                                
                                File partial = null;
                                for (String cacheRootDir : PathConfig.INSTANCE.storageRoots) {
                                    File cacheFile = CacheQueue.partialFile(cacheRootDir, fileName1);
                                    
                                    if (!cacheFile.exists()) {
                                        continue;
                                    }
                                    partial = cacheFile;
                                    break;
                                }
                                if (partial == null) {
                                    // Nothing left on disk: drop the row
                                    db.delete("files", "_id=?", new String[] { Long.toString(_id) });
                                    continue;
                                }
                            }
                            db.update("files", updates, "_id=?", new String[] { Long.toString(_id) });
                        }
                        else {
                            countUpdates.put("count", remaining);
                            db.update("files", countUpdates, "_id=?", new String[] { Long.toString(_id) });
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    public static boolean deleteByExtension(File dir, StorageMode mode) {
        boolean deletedAny = false;
        try {
            if (dir.isDirectory()) {
                String[] names = dir.list();
                for (int i = 0; i < names.length; i++) {
                    File file = new File(dir, names[i]);
                    if (file.isDirectory()) {
                        boolean innerDeleted = deleteByExtension(file, mode);
                        if (innerDeleted || deletedAny) {
                            deletedAny = true;
                        } else {
                            deletedAny = false;
                        }
                        file.delete();
                    }
                    
                    String name = file.getName();
                    String ext = name.substring(name.lastIndexOf(".") + 1, name.length());
                    if (ext.equals(mode.name)) {
                        file.delete();
                        deletedAny = true;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return deletedAny;
    }
    
    public static void clearDirectories() {
        CacheQueue.reset();
        try {
            String[] roots = PathConfig.INSTANCE.storageRoots;
            if (roots.length == 0) {
                throw new IllegalStateException("Failed to get external storage public directory");
            }
            deleteRecursive(new File(roots[0]));
        } catch (Exception ex) {
        }
        for (String cacheRootDir : PathConfig.INSTANCE.storageRoots) {
            deleteRecursive(new File(cacheRootDir));
        }
    }
    
    public static void deleteRecursive(File file) {
        try {
            if (file.isDirectory()) {
                String[] names = file.list();
                for (int i = 0; i < names.length; i++) {
					File child = new File(file, names[i]);
                    if (child.isDirectory()) {
                        deleteRecursive(child);
                    }
                    child.delete();
                }
            }
        } catch (Exception ex) {
        }
    }
    
    public static void deleteFile(String fileId) {
        for (String cacheRootDir : PathConfig.INSTANCE.storageRoots) {
            try {
                File target = getFile(cacheRootDir, fileId);
                if (target.exists()) {
                    target.delete();
                }
                File queueTarget = CacheQueue.partialFile(cacheRootDir, fileId);
                
                if (queueTarget.exists()) {
                    queueTarget.delete();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    public static String findDirectory(String fileId) {
        for (String cacheRootDir : PathConfig.INSTANCE.storageRoots) {
            File target = getFile(cacheRootDir, fileId);
            if (target.exists()) {
                return cacheRootDir;
            }
        }
        return null;
    }
    
    public static String joinPath(String prefix, String suffix) {
        if (prefix == null) {
            StringBuilder stringBuilder = new StringBuilder();
			
            String[] roots = PathConfig.INSTANCE.storageRoots;
            if (roots.length == 0) {
                throw new IllegalStateException("Failed to get external storage public directory");
            }
            
            stringBuilder.append(roots[0]);
            stringBuilder.append(File.separator).append(suffix);
            return stringBuilder.toString();
        }
        
        return prefix + File.separator + suffix;
    }
    
    public static File getFile(String parent, String child) {
        return new File(joinPath(parent, child));
    }
    
    public static void loadPaths(HashMap<FileName, String> fileMap) {
        if (fileMap.size() == 0) {
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        int count = fileMap.size();
        String[] params = new String[count];
        int i = 0;
        for (Map.Entry<FileName, String> entry : fileMap.entrySet()) {
            params[i] = entry.getKey().fullName();
            ids.add("?");
            i++;
        }
        SQLiteOpenHelper helper = new FileDbHelper(INSTANCE.context);
        Cursor cursor = null;
        try{
            SQLiteDatabase db = helper.getReadableDatabase();
            String[] columns = {"id", "path"};
            cursor = db.query("files", columns, "id in (" + TextUtils.join(",", ids) + ")", params, null, null, null);
            if (cursor == null || cursor.getCount() != count) {
                throw new SQLiteException();
            }
                    
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("id"));
                FileName fileName = new FileName(name);
                
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    fileMap.replace(fileName, cursor.getString(cursor.getColumnIndex("path")));
                    continue;
                }
                
                if (!fileMap.containsKey(fileName)) {
                    continue;
                }
                fileMap.put(fileName, cursor.getString(cursor.getColumnIndex("path")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            helper.close();
        }
    }
}
