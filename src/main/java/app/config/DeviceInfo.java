package app.config;

import java.lang.ref.WeakReference;

import app.analytics.Analytics;
import app.auth.ReceiverHandler;

/**
 * The report schedule of a place: due on the days of its validity while active.
 */
public final class DeviceInfo {
    public boolean active = false;
    public int firstDay = 0;
    public int validDays = 1;
    public boolean dirty = false;

    public final boolean isDue(int day) {
        // Half-open range: firstDay 10 with validDays 3 is due on days 10, 11 and 12.
        return active && day >= firstDay && day < firstDay + validDays;
    }

    /** Ends the schedule, reporting it to the portal if asked and the service is still there. */
    public final void finish(WeakReference<ReceiverHandler> receiverRef, boolean report) {
        active = false;
        // The reference is checked first, so nothing is reported once the service handler is gone.
        if (report && receiverRef.get() != null) {
            Analytics.report();
        }
    }
}
