/*
 * Lazily creates one shared AppRegistry with double-checked locking; the volatile field lets the
 * unlocked fast-path read see a fully built object.
 */
package app.core;

public final class AppRegistry extends ScheduleFiles {

  public static volatile AppRegistry instance;
  public final DeviceInfo helper = new DeviceInfo();

  public static AppRegistry getInstance() {
    if (instance != null) return instance;
    synchronized (AppRegistry.class) {
      if (instance == null) {
        instance = new AppRegistry();
      }
      return instance;
    }
  }
}
