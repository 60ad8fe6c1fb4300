package app.task;

import android.content.Intent;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Запрос к Приложению
 */
public abstract class SystemTask implements Runnable {
  public static final String[] STATUS_NAMES = {"_unknown", "", "_System", "_notSupported", "TimeExpired", "NoSystem", "NoData", ""};
  /**
   * The counter is seeded from uptime, so uids start at different values after each restart.
   */
  public static volatile int idCounter = (int) (SystemClock.elapsedRealtime() % Integer.MAX_VALUE);

  public final int uid = idCounter++;
  public WeakReference<List<SystemTask>> pendingList;
  /** код состояния (-1..6); 3 - ответ ещё не получен */
  public int status = 3;
  /** сообщение от сервиса */
  public String message = null;

  /** выполнить запрос после окончания обработки */
  public abstract void execute();

  public final void setStatus(int newStatus) {
    // Clamping to -1 keeps status + 1 inside the eight entries of STATUS_NAMES.
    this.status = (newStatus < -1 || newStatus > 6) ? -1 : newStatus;
  }

  /** @return статус для обработки. Если есть сообщение от сервиса - его текст, иначе - имя статуса */
  public final String getStatusName() {
    if (null != message) {
      return message;
    }
    return STATUS_NAMES[status + 1];
  }

  /**
   * настройки Intent для отправки в приложение
   * @param intent запрос к приложению
   */
  public void prepareIntent(Intent intent) {
  }

  @Override public final void run() {
    // Status 3 here means the reply never came, so the task is removed and a late reply finds
    // nothing.
    if (3 == status) {
      final List<SystemTask> list = pendingList.get();
      if (list != null) {
        KvServiceClient.removeTask(list, uid);
      }
    }
    execute();
  }
}
