package wakeful;

import android.content.BroadcastReceiver;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Wake locks held for started services, by the id passed in the start intent.
 */
public abstract class WakefulReceiver extends BroadcastReceiver {
    public static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
    /**
     * Starts at 1. Being static, one counter serves every receiver in the process.
     */
    public static int nextId = 1;
}
