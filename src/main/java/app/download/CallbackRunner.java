/*
 * Posted to a handler after a download settles; if the cache owner's handler reference still
 * yields a handler, it calls ScheduleStore.syncPending with false.
 */
package app.download;

import app.auth.ReceiverHandler;

public final class CallbackRunner implements Runnable {
  public final DownloadCache manager;

  public CallbackRunner(DownloadCache manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    ReceiverHandler h = this.manager.ownerRef.get();
    if (h == null) return;
    ScheduleStore.syncPending(h, false);
  }
}
