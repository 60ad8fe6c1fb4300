/*
 * Runs when the handshake gets a reply or times out. A nonzero status unregisters the receiver and
 * clears the client's fields under the client's lock. Status 0 marks the client connected, updates
 * the controller clock from TimeSource.offset() and sets bit 1 in the Analytics flags.
 */
package app.task;

import app.time.TimeSource;

import app.auth.SystemClient;

import app.analytics.Analytics;

/**
 * Первый запрос к системному приложению; при ошибке отключает клиента
 */
public final class ServiceStopTask extends SystemTask {
  public final KvServiceClient service;

  public ServiceStopTask(SystemClient service) {
    this.service = service;
  }

  @Override public void execute() {
    if (0 != status) {
      synchronized (this.service) {
        this.service.context.unregisterReceiver(this.service.responseReceiver);
        this.service.handler = null;
        this.service.tasks = null;
        this.service.responseReceiver = null;
        this.service.packageName = null;
        this.service.className = null;
      }
    } else {
      this.service.connected = true;
      ((SystemClient) this.service).controller.clock.update(TimeSource.offset());
      final Analytics analytics = Analytics.INSTANCE;
      analytics.flags = 1 | analytics.flags;
    }
  }
}
