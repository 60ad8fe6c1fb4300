/*
 * Base for posted tasks carrying an id, an optional JSON response and a tag; run simply calls
 * execute.
 */
package receiver.client;

import org.json.JSONObject;

public abstract class TimedTask implements Runnable {
  public int timeoutSeconds = 60;
  public int taskId;
  public JSONObject response = null;
  public Object tag = null;

  public TimedTask() {
    this.timeoutSeconds = 10;            // overrides the 60 above
  }

  public abstract void execute();

  @Override
  public final void run() {
    execute();
  }
}
