package app.task;

import android.content.Intent;

/**
 * Запрос с передачей ссылки
 */
public final class OpenUriTask extends SystemTask {
  public final KvServiceClient service;
  public final String uri;

  public OpenUriTask(KvServiceClient KvServiceClient, String uri) {
    this.service = KvServiceClient;
    this.uri = uri;
  }

  @Override public void execute() {
    service.getClass();
    getStatusName();
  }

  @Override public void prepareIntent(Intent intent) {
    if (null != uri) {
      intent.putExtra("uri", uri);
    }
  }
}
