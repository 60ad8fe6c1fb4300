package app.config;

import com.zenbenor.kvconnect.KvReceiverService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.Analytics;
import app.auth.ReceiverHandler;
import app.download.ScheduleStore;
import app.download.UpdateRunnable;

/**
 * Runs the portal's commands (place settings, schedules, their deletion, the list of schedules
 * to keep, the URI list), and the periodic status report of the servers due today.
 */
public final class TimeSyncScheduler extends PlaceConfig implements Runnable {
    public DeviceInfo clock = null;
    public final WeakReference<ReceiverHandler> receiverRef;
    public final HashMap<String, DeviceInfo> schedules = new HashMap<>();
    public boolean pendingSync = false;
    public long period = 0;
    public long interval = 0;

    public TimeSyncScheduler(KvReceiverService.ServiceCallback callback) {
        super(callback);
        // Weak, so queued reports do not keep a released service handler alive.
        receiverRef = new WeakReference<ReceiverHandler>(callback);
    }

    public final String[] servers() {
        // Returns a copy of the keys, so the map can change while a caller walks the array.
        return schedules.keySet().toArray(new String[0]);
    }

    public final DeviceInfo getSchedule(String server) {
        return schedules.get(server);
    }

    /** Reports after delay ms and then every interval ms. */
    public final void schedule(int delay, long interval) {
        ReceiverHandler handler = receiverRef.get();
        if (handler != null) {
            this.interval = interval;
            // Any earlier run is removed first, so at most one report is ever queued.
            handler.removeCallbacks(this);
            handler.postDelayed(this, delay);
        }
    }

    public final void cancel() {
        ReceiverHandler handler = receiverRef.get();
        if (handler != null) {
            handler.removeCallbacks(this);
        }
    }

    @Override
    public final void run() {
        Analytics.report();
        // Each run queues the next one, so reports repeat until cancel.
        schedule((int) interval, interval);
    }

    /** A command is routed by the keys its target reads; one with none of them is refused. */
    public final void dispatch(JSONObject msg, ReceiverHandler handler) throws JSONException {
        // One command can carry several keys; each of them is acted on, and "items" takes
        // precedence over "schedule".
        boolean known = false;
        if (msg.has("placeId")) {
            applyRemote(msg, handler);
            known = true;
        }
        if (msg.has("items")) {
            ScheduleStore.saveSchedule(handler, msg, null, null);
            known = true;
        } else if (msg.has("schedule")) {
            ScheduleStore.deleteSchedule(handler, msg.getString("schedule"), true);
            known = true;
        }
        if (msg.has("s")) {
            JSONArray keep = msg.getJSONArray("s");
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < keep.length(); i++) {
                list.add(keep.getString(i));
            }
            // The player is updated only when some schedule was actually removed.
            if (ScheduleStore.removeStale(handler, list)) {
                handler.post(new UpdateRunnable(handler));
            }
            known = true;
        }
        if (msg.has("u")) {
            ScheduleStore.setUris(msg.getJSONArray("u"));
            known = true;
        }
        if (!known) {
            // A command with none of the known keys is refused instead of being ignored silently.
            throw new JSONException("Unknown command");
        }
    }
}
