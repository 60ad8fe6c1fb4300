package app.time;

import android.os.Handler;
import android.os.SystemClock;

import java.util.TimeZone;

/**
 * The app's clock: server time as an offset to elapsedRealtime at a base point plus a drift rate,
 * and the clock's zone. Writers lock TimeSource.class and then the instance. Before the first NTP
 * fit it runs on the system clock.
 */
public final class TimeSource {
    public static final TimeSource instance = new TimeSource();
    /** Gets message 2 on every change; the service sends the clock to its clients from it. */
    public static volatile Handler changeHandler;

    /**
     * With rate 0, now() starts equal to the system clock: elapsed plus (currentTimeMillis minus
     * elapsed at class load).
     */
    public long baseServerTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    public long baseLocalTime = SystemClock.elapsedRealtime();
    /**
     * Drift as a fraction of elapsed time. For example, 0.0001 adds 1 ms for every 10 s of
     * elapsedRealtime past baseLocalTime.
     */
    public double rate = 0;
    public String zoneName = TimeZone.getDefault().getID();
    public TimeZone timeZone = TimeZone.getDefault();

    /** Called under both locks, so it only posts. */
    public final void notifyChanged(boolean zoneChanged) {
        // Read once, so a concurrent clear cannot null it between the check and the send.
        // zoneChanged is not passed on.
        Handler handler = changeHandler;
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /** Server time in epoch milliseconds. */
    public static long now() {
        // Sampled before taking the lock, so the result stands for the moment of the call even if
        // a writer holds the lock.
        long elapsed = SystemClock.elapsedRealtime();
        synchronized (TimeSource.class) {
            return elapsed + instance.baseServerTime + Math.round((elapsed - instance.baseLocalTime) * instance.rate);
        }
    }

    /** Server time minus elapsedRealtime. */
    public static long offset() {
        return now() - SystemClock.elapsedRealtime();
    }

    public static String zoneId() {
        return instance.zoneName;
    }
}
