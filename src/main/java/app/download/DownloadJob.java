package app.download;

import android.content.ContentValues;

import app.auth.ReceiverHandler;

import model.CacheQueue;
import model.DownloadItem;
import model.FileName;
import model.FileRegistry;
import model.UrlCacheEntry;

import java.util.ArrayList;

public final class DownloadJob extends DownloadItem {
  public final long rowId;
  public final DownloadCache owner = DownloadCache.INSTANCE;
  public final StatusUpdater notifier;

  public DownloadJob(String hash, long size, FileName file, long id, StatusUpdater updater) {
    super(hash, size, file, 1);
    this.rowId = id;
    this.notifier = updater;
  }

  @Override
  public final String computeDirectory() {
    return DownloadCache.reserveSpace(expectedSize);
  }

  // Records the result for the status code and schedules the next queue run.
  @Override
  public final void onComplete() {
    DownloadCache outer = this.owner;
    int code = this.status;
    // Code 0 is success: stores the path, drops the finished head of the queue and advances.
    if (code == 0) {
      outer.backoff = 1;
      String resolvedDirectory = resolveDirectory();
      ContentValues values = new ContentValues();
      values.put("status", 1);
      values.put("path", outer.collapsePath(resolvedDirectory));
      outer.updateRow(this.rowId, values);
      FileRegistry.entries.remove(this.fileName);
      ArrayList<DownloadItem> q = CacheQueue.queue;
      if (q.size() != 0) {
        q.remove(0);
        CacheQueue.advance();
      }
      // The queue counts as drained when no item left has flag 1; then the queued schedule id resets
      // and a sync is posted.
      boolean drained = true;
      for (int i = 0; i < q.size(); i++) {
        if (q.get(i).flags == 1) { drained = false; break; }
      }
      if (drained) {
        outer.queuedScheduleId = -1L;
        ReceiverHandler h = outer.ownerRef.get();
        if (h != null) h.post(new CallbackRunner(outer));
      }
      return;
    }
    // Code 7, a transfer that ended early (its partial file kept), is retried as an error.
    if (code == 1 || code == 7) {
      FileRegistry.lookup(this.fileName);

      // Doubles the backoff up to 32, so delays go 12, 24, 48 and so on up to 192.
      int backoff = outer.backoff * 2;
      if (backoff > 32) backoff = 32;
      outer.backoff = backoff;
      if (outer.active) CacheQueue.schedule(backoff * 6);
      return;
    }
    if (code == 3) {
      outer.backoff = 1;
      FileRegistry.lookup(this.fileName);
      if (outer.active) CacheQueue.schedule(10);
      return;
    }
    StatusUpdater up = this.notifier;
    if (code == 4) {
      UrlCacheEntry e = FileRegistry.lookup(this.fileName);
      // Without a URL or registry entry the job is reset and retried after 5; otherwise it
      // fails with status 4.
      if (this.url.isEmpty() || e == null) {
        this.url = null;
        this.paused = false;
        outer.backoff = 1;
        FileRegistry.lookup(this.fileName);
        if (outer.active) CacheQueue.schedule(5);
        return;
      }
      up.updateStatus(4);
      return;
    }
    if (code == 5) {
      // Code 5 is stored as status 3.
      up.updateStatus(3);
      return;
    }
    if (code == 7000) {
      FileRegistry.lookup(this.fileName);
      int lvl = this.attempts;
      // Retries up to attempt 10, then fails with status 5; each retry waits 20.
      if (lvl >= 10) {
        up.updateStatus(5);
        return;
      }
      this.attempts = lvl + 1;
      outer.backoff = 1;
      if (outer.active) CacheQueue.schedule(20);
    }
  }
}
