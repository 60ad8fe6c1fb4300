package app.download;

import android.content.ContentValues;

import app.auth.ReceiverHandler;

import model.FileName;
import model.FileRegistry;

public final class StatusUpdater {
  public final FileName task;
  public final long rowId;
  public final DownloadCache state = DownloadCache.INSTANCE;

  public StatusUpdater(FileName task, long rowId) {
    this.task = task;
    this.rowId = rowId;
  }

  public final void updateStatus(int code) {
    // Resets the backoff state to 1 before the final status is written.
    state.state = 1;
    DownloadCache.deleteFile(task.fullName());
    ContentValues values = new ContentValues();
    values.put("status", code);
    state.updateRow(rowId, values);
    DownloadCache.resetQueue();
    // Clears every registry entry, not only this task's.
    FileRegistry.entries.clear();
    ReceiverHandler h = (ReceiverHandler) state.ownerRef.get();
    // With no live handler the pending sync is skipped.
    if (h != null) h.post(new CallbackRunner(state));
  }
}
