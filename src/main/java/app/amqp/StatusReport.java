package app.amqp;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ReceiverHandler;

/**
 * The "status" request; it is sent from the constructor and sent again after 20 seconds until the
 * portal answers it.
 */
public final class StatusReport extends PendingRequest {

    public StatusReport(ConnectionTimer timer, ReceiverHandler handler, JSONObject status, int event) {
        // The place is added to the status before PendingRequest sends it, which happens in the
        // super call.
        super(handler, "status", withPlace(status, handler), 20);
    }

    /** The place goes in before the constructor of PendingRequest sends the request. */
    private static JSONObject withPlace(JSONObject status, ReceiverHandler handler) {
        try {
            // This changes the caller's object; createStatus builds a new one for each report.
            status.put("place", handler.scheduler.placeId);
        } catch (JSONException ignored) {
        }
        return status;
    }

    @Override
    public final void onResponse() {
        try {
            // If no usable answer can be read, the timeout is set again so the report goes out
            // again.
            getMsg();
        } catch (Exception err) {
            scheduleTimeout();
        }
    }
}
