package app.analytics;

import app.amqp.ConnectionTimer;
import app.amqp.StatusReport;
import app.auth.ReceiverHandler;
import app.download.DownloadCache;

/**
 * Process-wide status flags; report() sends a status report to the portal.
 */
public final class Analytics {
    public static final Analytics INSTANCE = new Analytics();
    public static Analytics current = INSTANCE;

    public boolean enabled = false;
    /** Bit 0: the system app answered. */
    public int flags = 0;

    public static void report() {
        // No report is sent once the service handler is gone.
        ReceiverHandler handler = DownloadCache.INSTANCE.ownerRef.get();
        if (handler != null) {
            ConnectionTimer timer = handler.core.connTimer;
            // Event 1: a report between connects, as ConnectionTimer defines it.
            new StatusReport(timer, handler, timer.createStatus(1), 1);
        }
    }
}
