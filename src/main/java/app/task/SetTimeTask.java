/*
 * Request 3 payload: puts the time into a long extra named time; execute does nothing once the
 * reply or timeout arrives.
 */
package app.task;

import android.content.Intent;

/**
 * Установка времени
 */
public final class SetTimeTask extends SystemTask {
  public final KvServiceClient service;
  public final long time;

  public SetTimeTask(KvServiceClient service, long time) {
    this.service = service;
    this.time = time;
  }

  @Override public void execute() {
  }

  @Override public void prepareIntent(Intent intent) {
    intent.putExtra("time", time);
  }
}
