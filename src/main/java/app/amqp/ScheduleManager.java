package app.amqp;

import android.content.Context;

import app.auth.ReceiverHandler;
import app.download.DownloadCache;
import app.provider.KvContract;

/**
 * Tells the player that the schedules changed, through the provider's schedules URI.
 */
public final class ScheduleManager {
    public static boolean scheduled = false;
    public static boolean needsReload = false;

    /**
     * needsReload is cleared first, so a StatusCheckTask already queued finds no reload wanted.
     */
    public static void restart() {
        needsReload = false;
        scheduled = true;
        Context context = DownloadCache.INSTANCE.context;
        // The context is null until the service handler has set it; until then nobody is told.
        if (context != null) {
            context.getContentResolver().notifyChange(KvContract.Schedules.schedulesUri, null);
        }
    }

    /** Restarts the player after the given seconds if a reload is still wanted then. */
    public static void scheduleNext(int seconds) {
        ReceiverHandler handler = DownloadCache.INSTANCE.ownerRef.get();
        // Nothing is scheduled once the service handler has been collected.
        if (handler != null) {
            // Multiplied as long, so large second counts do not overflow int.
            handler.postDelayed(new StatusCheckTask(), seconds * 1000L);
        }
    }
}
