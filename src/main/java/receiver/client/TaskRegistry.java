/*
 * Keeps the shared list of pending timed tasks and a static listener reference. takeTask removes a
 * task by id under the list's lock, so each task is handed out at most once.
 */
package receiver.client;

import com.zenbenor.kvconnect.KvReceiverService.ServiceCallback;

import app.auth.ReceiverHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class TaskRegistry {
  public static final ArrayList<TimedTask> pendingTasks = new ArrayList<>();
  public static WeakReference<ReceiverHandler> listener;
  public static int taskCounter = 0;

  /** Removes and returns the pending task with the given id, or null if there is none. */
  public static TimedTask takeTask(int taskId) {
    synchronized (pendingTasks) {
      Iterator<TimedTask> iter = pendingTasks.iterator();
      while (iter.hasNext()) {
        TimedTask task = iter.next();
        if (taskId == task.taskId) {
          iter.remove();
          return task;
        }
      }
      return null;
    }
  }

  public TaskRegistry(ServiceCallback receiver) {
    // Each new instance replaces the static listener for every user of the class.
    listener = new WeakReference<>(receiver);
  }
}
