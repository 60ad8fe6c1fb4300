package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import app.amqp.ReceiverHelper;
import app.schedule.ScheduleRefresher;

/**
 * The portal host and user the service works with, and whether they are locked against the
 * settings screen; kept in the preferences "sp".
 */
public class SyncPreferences {
    public final SharedPreferences prefs;
    public String uri;
    public String user;
    public boolean locked;

    public SyncPreferences(Context ctx) {
        prefs = ctx.getSharedPreferences("sp", Context.MODE_PRIVATE);
        // Empty strings and unlocked are the defaults on first run.
        uri = prefs.getString("uri", "");
        user = prefs.getString("user", "");
        locked = prefs.getBoolean("locked", false);
    }

    /** Locking tells the clients (message 1), so the settings screen stops sending its config. */
    public final void setLocked(boolean locked) {
        // Only a change from unlocked to locked is announced; unlocking tells no one.
        boolean newlyLocked = locked && !this.locked;
        this.locked = locked;
        save();
        // Only ReceiverHelper has the core whose handler reaches the clients.
        if (newlyLocked && this instanceof ReceiverHelper) {
            ((ReceiverHelper) this).core.handler.sendToClients(1, null);
        }
    }

    public final void save() {
        // commit writes the values before returning, and only then are the schedules refreshed
        // with them.
        prefs.edit().putString("uri", uri).putString("user", user).putBoolean("locked", locked).commit();
        ScheduleRefresher.refresh();
    }
}
