/*
 * Holds place settings read from default shared preferences, keeping the display interval and
 * background timeout in memory as milliseconds although they are stored as minutes. applyRemote
 * compares a JSON config with the in-memory values. When any value differs, it saves all four
 * values, updates the fields, and adjusts the DeviceInfo held by the TimeSyncScheduler that this
 * object is cast to. Analytics is reported only when the place, timeout or valid days changed, not
 * when only the display interval did.
 */
package app.config;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zenbenor.kvconnect.KvReceiverService;

import java.lang.ref.WeakReference;

import app.analytics.Analytics;
import app.auth.ReceiverHandler;

import org.json.JSONObject;

public class PlaceConfig {
    public String placeId;
    public long displayInterval;
    public long backgroundTimeout;
    public int validDays;
    public boolean changed = false;

    public PlaceConfig(KvReceiverService.ServiceCallback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(callback.context);
        this.placeId = prefs.getString("pid", "");
        // Stored in minutes and scaled here, so the default 60 becomes 3,600,000 ms.
        this.displayInterval = prefs.getInt("din", 60) * 60000L;
        this.backgroundTimeout = prefs.getInt("btm", 30) * 60000L;
        this.validDays = prefs.getInt("vday", 1);
    }

    public final void applyRemote(JSONObject config, ReceiverHandler receiver) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(receiver.context);
        String newPlaceId = config.optString("placeId");
        int newDisplayInterval = config.optInt("din", 60);
        int newBackgroundTimeout = config.optInt("btm", 30);
        int newValidDays = config.optInt("vday", 1);
        boolean validDaysChanged = newValidDays != this.validDays;
        boolean placeChanged = !newPlaceId.equals(this.placeId);
        // Leaves out the display interval, so an update that only changes the display interval is
        // saved below but not reported.
        boolean changed = placeChanged ||
                newBackgroundTimeout * 60000L != this.backgroundTimeout ||
                validDaysChanged;
        if (changed || newDisplayInterval * 60000L != this.displayInterval) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putString("pid", newPlaceId);
            prefsEditor.putInt("din", newDisplayInterval);
            prefsEditor.putInt("btm", newBackgroundTimeout);
            prefsEditor.putInt("vday", newValidDays);

            // commit writes synchronously, so the preferences hold the new values before the
            // fields change.
            prefsEditor.commit();

            backgroundTimeout = newBackgroundTimeout * 60000L;

            validDays = newValidDays;
            displayInterval = newDisplayInterval * 60000L;

            if (placeChanged) {
                // Requires this instance to be a TimeSyncScheduler; any other subclass makes the
                // cast throw ClassCastException.
                TimeSyncScheduler scheduler = (TimeSyncScheduler) this;
                DeviceInfo device = scheduler.clock;
                if (SystemClock.uptimeMillis() > scheduler.backgroundTimeout && device != null) {
                    WeakReference<ReceiverHandler> receiverRef = scheduler.receiverRef;
                    if (device.active) {
                        device.finish(receiverRef, true);
                    }
                }
                // The device is dropped on every place change, whether or not it was finished
                // above.
                scheduler.clock = null;
                scheduler.placeId = newPlaceId;
            }
            if (validDaysChanged) {
                DeviceInfo dev = ((TimeSyncScheduler) this).clock;
                if (dev != null) {
                    // Pushes the new value into the current device and flags it dirty.
                    dev.validDays = newValidDays;
                    dev.dirty = true;
                }
            }
        }
        if (changed) {
            Analytics.report();
        }
    }
}
