/*
 * Handles a timed task whose time is up. The task is first removed from TaskRegistry. Only if it
 * was still pending and a handler is available does it get an error response with message
 * "_clientTimeExpired" and get posted to that handler.
 */
package receiver.client;

import app.auth.ReceiverHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExpiryNotifier implements Runnable {
  public final TimedTask task;

  public ExpiryNotifier(TimedTask task) {
    this.task = task;
  }

  @Override
  public final void run() {
    final TimedTask t = this.task;
    // A task already taken elsewhere yields null here and gets no timeout reply.
    TimedTask live = TaskRegistry.takeTask(t.taskId);
    ReceiverHandler handler = TaskRegistry.listener.get();
    if (live == null || handler == null) return;

    try {
      JSONObject err = new JSONObject();
      err.put("message", "_clientTimeExpired");
      JSONObject resp = new JSONObject();
      resp.put("err", err);
      t.response = resp;
    } catch (JSONException ignore) {
    }
    handler.post(t);
  }
}
