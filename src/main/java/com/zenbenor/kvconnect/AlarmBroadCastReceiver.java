/*
 * Wakes the screen and starts KvReceiverService when the broadcast arrives. It also gives the
 * service a numbered partial wake lock that keeps the CPU up for at most a minute. The id is
 * stored in the table shared through WakefulReceiver, under that table's lock, and the same id
 * travels in the service intent.
 */
package com.zenbenor.kvconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import wakeful.WakefulReceiver;

public class AlarmBroadCastReceiver extends WakefulReceiver {

    /**
     * Keeps the screen bright and on while the service is started; it is created and acquired only
     * while this field is null.
     */
    public PowerManager.WakeLock wakeLock = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.wakeLock == null) {
            PowerManager pm2 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm2.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "KvConnect:ScreenLockTagFromAlarmListener");
            this.wakeLock.acquire();
        }
        Intent i = new Intent(context, KvReceiverService.class);
        SparseArray<PowerManager.WakeLock> activeWakeLocks = WakefulReceiver.activeWakeLocks;
        synchronized (activeWakeLocks) {
            int id = WakefulReceiver.nextId;
            WakefulReceiver.nextId = id + 1;
            // Keep the id positive when the counter overflows.
            if (WakefulReceiver.nextId <= 0) {
                WakefulReceiver.nextId = 1;
            }
            // Carries the id so the intent can be matched with the entry put into activeWakeLocks
            // below.
            i.putExtra("androidx.contentpager.content.wakelockid", id);
            ComponentName comp = context.startService(i);
            // Null means no service was started, so no partial lock is taken or registered.
            if (comp != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "androidx.core:wake:" + comp.flattenToShortString());
                wl.setReferenceCounted(false);
                // Not reference counted and with a 60000 ms timeout, so one release ends it and it
                // lapses by itself after a minute if never released.
                wl.acquire(60000L);
                activeWakeLocks.put(id, wl);
            }
        }
        if (this.wakeLock != null) {
            this.wakeLock.release();
        }
    }
}
