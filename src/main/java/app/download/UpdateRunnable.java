/*
 * Runnable that calls ScheduleStore.syncPending, with player updates on, for the receiver given at
 * construction.
 */
package app.download;

import app.auth.ReceiverHandler;

public final class UpdateRunnable implements Runnable {
  public final ReceiverHandler manager;
  
  public UpdateRunnable(ReceiverHandler manager) {
    this.manager = manager;
  }
  
  public final void run() {
    ScheduleStore.syncPending(manager, true);
  }
}
