/*
 * Expires one pending request: if it is still waiting, it is removed and given an error response,
 * "amqpTimeExpired" while connected or "amqpNotConnected" otherwise, and onResponse runs directly
 * on the calling thread. If a reply already removed it, nothing happens.
 */
package app.amqp;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestTimeout implements Runnable {
    public final AbstractConnection connection;
    public final String requestId;

    @Override
    public final void run() {
        AbstractConnection conn = connection;
        PendingRequest request = conn.pendingRequests.removeById(requestId);
        if (request != null) {
            String reason = conn.connected ? "amqpTimeExpired" : "amqpNotConnected";
            try {
                JSONObject details = new JSONObject();
                details.put("message", reason);
                request.response = new JSONObject();
                request.response.put("err", details);
            } catch (JSONException jsonErr) {
            }

            request.onResponse();
        }
    }

    public RequestTimeout(ServiceConnection owner, String requestId) {
        connection = owner;
        this.requestId = requestId;
    }
}
