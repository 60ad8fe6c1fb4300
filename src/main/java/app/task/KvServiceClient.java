/*
 * Sends numbered requests to an external system app's service by intent and matches broadcast
 * replies back to pending tasks by uid. The constructor looks up the service, registers
 * ResponseReceiver and sends request 1 as a ServiceStopTask. If that request succeeds the client
 * is marked connected; if it fails the client is torn down. Each started task waits in the shared
 * synchronized tasks list and is posted to the handler when a reply arrives or after a 10-second
 * timeout, whichever comes first. Before connection, submit and setSystemTime use local commands
 * through ScheduleRefresher instead.
 */
package app.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.SystemClock;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.kvconnect.KvReceiverService.ServiceCallback;

import app.schedule.ScheduleRefresher;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import app.auth.SystemClient;

/**
 * Интерфейс к сервису с задачами
 */
public class KvServiceClient {
  public ResponseReceiver responseReceiver = null;
  /** Обработчик ответов */
  public Handler handler = null;
  /** Системное приложение подтвердило подключение */
  public volatile boolean connected = false;
  public TextTable scheduler = null;
  public final Context context;
  /** Список запросов */
  public List<SystemTask> tasks;
  /** Имя пакета сервиса системного приложения */
  public String packageName;
  /** Имя класса сервиса системного приложения */
  public String className;

  /** Принимает ответы системного приложения и передаёт их ожидающим задачам */
  public final class ResponseReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // Before connection, only a reply carrying a permissions extra is accepted; after
      // connection, every reply is.
      if (intent.hasExtra("permissions") || connected) {
        final int uid = intent.getIntExtra("uid", 0);

        SystemTask task = removeTask(KvServiceClient.this.tasks, uid);
        if (null != task) {
          // Cancels the 10-second timeout posted in startTask, so the task runs once, from the
          // post below.
          handler.removeCallbacks(task);
          // An e extra carries the error code, which setStatus clamps to -1..6; without it the
          // status is 0, which ServiceStopTask treats as success.
          if (intent.hasExtra("e")) {
            task.setStatus(intent.getIntExtra("e", 0));
            if (intent.hasExtra("m")) {
              task.message = intent.getStringExtra("m");
            }
          } else {
            task.setStatus(0);
          }
          handler.post(task);
        }
      }
    }
  }

  /**
   * Удаляет заданную задачу
   * @param tasks  список задач
   * @param uid номер задачи
   * @return Найденная и удаленная задача; {@code null} - не найдена
   */
  public static SystemTask removeTask(List<SystemTask> tasks, int uid) {
    // Locks the list itself, the monitor Collections.synchronizedList uses, so the search and
    // removal are atomic against adds; only the first task with that uid is removed.
    synchronized (tasks) {
      final Iterator<SystemTask> iterator = tasks.iterator();

      while (iterator.hasNext()) {
        final SystemTask task = iterator.next();
        if (task.uid == uid) {
          iterator.remove();
          return task;
        }
      }
      return null;
    }
  }

  public final void submit(int taskId, SystemTask task) {
    // When connected, the request goes to the system app; otherwise it is answered locally and
    // posted at once.
    if (this.connected) {
      startTask(taskId, task);
      return;
    }

    if (null == this.scheduler) {
      this.scheduler = new TextTable(3);
    }

    // Status 0 stays only if a local fallback handles the request; only request 2 has one, a
    // reboot command. Any exception leaves the status at 4.
    task.setStatus(0);
    boolean notHandled = true;

    if (2 == taskId) {
      if (ScheduleRefresher.canRunCommands()) {
        try {
          if (ScheduleRefresher.runCommand("reboot", 1, true, null)) {
            notHandled = false;
          }
        } catch (Exception ignored) {
        }
      }
    }

    if (notHandled) {
      task.setStatus(4);
    }

    this.handler.post(task);
  }

  public final void startTask(int taskId, SystemTask task) {
    // Added before the intent is sent, so a quick reply can find the task.
    this.tasks.add(task);

    task.pendingList = new WeakReference<>(this.tasks);

    final Intent intent = new Intent("com.zenbenor.System");
    intent.setClassName(this.packageName, this.className);
    intent.setAction("com.zenbenor.System");
    intent.putExtra("task", taskId);
    intent.putExtra("uid", task.uid);

    task.prepareIntent(intent);
    // If no reply cancels this within 10000 ms, run sees status 3, removes the task from
    // pendingList and executes it as unanswered.
    this.handler.postDelayed(task, 10000);
    this.context.startService(intent);
  }

  public KvServiceClient(ServiceCallback handler, KvReceiverService context) {
    final Intent requestSystemVersion = new Intent("com.zenbenor.System");
    this.context = context;
    final PackageManager pm = context.getPackageManager();
    // With no matching service, tasks stays null and the client is never connected, so only
    // submit's local fallbacks apply.
    final List<ResolveInfo> services = pm.queryIntentServices(requestSystemVersion, 0);
    this.handler = handler;
    if (services.size() > 0) {
      // Same monitor that ServiceStopTask holds while clearing these fields.
      synchronized (this) {
        this.tasks = Collections.synchronizedList(new ArrayList<SystemTask>());
        final ServiceInfo info = services.get(0).serviceInfo;
        this.packageName = info.packageName;
        this.className = info.name;
        this.responseReceiver = new ResponseReceiver();

        final IntentFilter filter = new IntentFilter("com.zenbenor.system.RESPONSE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Answers are taken only from a sender holding SET_TIME, as the system app that sets the time does.
        context.registerReceiver(this.responseReceiver, filter, "android.permission.SET_TIME", null);
      }

      // Request 1 is the handshake; the cast throws ClassCastException unless this object is a
      // SystemClient.
      startTask(1, new ServiceStopTask((SystemClient) this));
    }
  }

  public final void setSystemTime(long timeToSync) {
    if (!this.connected) {
      if (ScheduleRefresher.canRunCommands()) {
        final SimpleDateFormat date = new SimpleDateFormat("MMddHHmmyyyy.ss");

        date.setTimeZone(TimeZone.getDefault());
        try {
          // timeToSync is added to elapsedRealtime, so it acts as an offset from uptime; the
          // result is formatted in the default time zone, and errors are ignored.
          ScheduleRefresher.schedule(1, "date " + date.format(timeToSync + SystemClock.elapsedRealtime()));
        } catch (Exception e) {
        }
      }
      return;
    }
    // Reached only when connected, so submit passes straight to startTask.
    submit(3, new SetTimeTask(this, timeToSync));
  }
}
