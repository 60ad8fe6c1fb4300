package app.amqp;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.Analytics;

/**
 * Connection statistics for the status report: connects so far and the current link's age.
 */
public final class ConnectionTimer {
    /**
     * Set from SystemClock.elapsedRealtime() when a link comes up; 0 means no link.
     */
    public long connectedSince = 0;
    public int connCount = 0;

    /** Event 2 is the first connect, 0 a reconnect, 1 a report between connects. */
    public final JSONObject createStatus(int event) {
        JSONObject status = new JSONObject();
        try {
            status.put("event", event);
            status.put("connCount", connCount);
            status.put("uptime", SystemClock.elapsedRealtime());
            // 0 means not connected, so the link's age is reported as 0 and not as the whole
            // uptime.
            status.put("connected", connectedSince == 0 ? 0 : SystemClock.elapsedRealtime() - connectedSince);
            status.put("flags", Analytics.INSTANCE.flags);
        } catch (JSONException ignored) {
        }
        return status;
    }

    /**
     * Zero is the "no link" mark that createStatus tests for.
     */
    public final void markDisconnected() {
        connectedSince = 0;
    }
}
