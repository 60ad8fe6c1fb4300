/*
 * Request whose intent carries a uri extra when one is given; execute does nothing, so a reply or
 * timeout only ends the request.
 */
package app.task;

import android.content.Intent;

/**
 * Запрос с передачей ссылки
 */
public final class OpenUriTask extends SystemTask {
  public final KvServiceClient service;
  public final String uri;

  public OpenUriTask(KvServiceClient service, String uri) {
    this.service = service;
    this.uri = uri;
  }

  @Override public void execute() {
  }

  @Override public void prepareIntent(Intent intent) {
    if (null != uri) {
      intent.putExtra("uri", uri);
    }
  }
}
