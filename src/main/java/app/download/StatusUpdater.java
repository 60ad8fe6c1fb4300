/*
 * Writes a final status for one download row and wakes the handler. DownloadJob passes 3, 4 or 5
 * as the code. The file is deleted, the row updated, and the queue and registry emptied. A
 * CallbackRunner is then posted so pending schedules sync.
 */
package app.download;

import android.content.ContentValues;

import app.auth.ReceiverHandler;

import model.FileName;
import model.FileRegistry;

public final class StatusUpdater {
  public final FileName fileName;
  public final long rowId;
  public final DownloadCache owner = DownloadCache.INSTANCE;

  public StatusUpdater(FileName fileName, long rowId) {
    this.fileName = fileName;
    this.rowId = rowId;
  }

  public final void updateStatus(int code) {
    // Resets the backoff to 1 before the final status is written.
    owner.backoff = 1;
    DownloadCache.deleteFile(fileName.fullName());
    ContentValues values = new ContentValues();
    values.put("status", code);
    owner.updateRow(rowId, values);
    // Clearing the queue and the registry stops any other queued item from running after this one
    // has failed.
    DownloadCache.resetQueue();
    FileRegistry.entries.clear();
    ReceiverHandler h = owner.ownerRef.get();
    if (h != null) h.post(new CallbackRunner(owner));
  }
}
