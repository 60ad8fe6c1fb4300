package app.task;

import android.content.Intent;

/**
 * Установка времени
 */
public final class SetTimeTask extends SystemTask {
  public final KvServiceClient service;
  public final long time;

  public SetTimeTask(KvServiceClient KvServiceClient, long time) {
    this.service = KvServiceClient;
    this.time = time;
  }

  @Override public void execute() {
    service.getClass();
    getStatusName();
  }

  @Override public void prepareIntent(Intent intent) {
    intent.putExtra("time", time);
  }
}
