/*
 * Sends a "file" request for a set of file names. On reply it caches each returned uri in
 * FileRegistry.entries as a one-hour UrlCacheEntry, keyed by id and optional gid, and then posts
 * the callback on the request's handler. If handling the reply throws, params can be rebuilt from
 * the same names and a timeout scheduled.
 */
package model;

import android.os.Handler;

import app.amqp.PendingRequest;
import app.auth.ReceiverHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileListTask extends PendingRequest {
    public final Runnable callback;
    public final FileName[] files;

    public FileListTask(ReceiverHandler receiverHandler, JSONObject params, CacheQueue.TaskCallback runnable, FileName[] fileNames) {
        super(receiverHandler, "file", params, 20);
        this.callback = runnable;
        this.files = fileNames;
    }

    @Override
    public final void onResponse() {
        try {
            JSONArray fileArray = this.getMsgArray();

            for (int i = 0; i < fileArray.length(); ++i) {
                JSONObject fileJson = fileArray.getJSONObject(i);
                String id = fileJson.getString("id");
                // A missing gid gives a null prefix, matching FileName keys built without a group.
                String gid = fileJson.has("gid") ? fileJson.getString("gid") : null;
                FileName fileName = new FileName(id, gid);
                String uri = fileJson.getString("uri");
                UrlCacheEntry entry = new UrlCacheEntry(uri);
                FileRegistry.entries.put(fileName, entry);
            }

            Handler handler = this.handlerRef.get();
            if (handler != null) {
                handler.post(this.callback);
                // If the handler has been released, the callback is never posted.
                return;
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
            if (msg != "amqpNotConnected") {
                this.params = FileRegistry.toJson(this.files);
                this.scheduleTimeout();
            }
        }

    }
}
