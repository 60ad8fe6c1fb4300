/*
 * An outgoing request whose reply is awaited: creating it gives it a fresh id and hands it to the
 * handler's sendRequest, and the outcome, whether reply, timeout or failure, is stored in response
 * before onResponse runs. Responses take the form {"msg":...} or {"err":{"message":...}}, which
 * getMsg and getMsgArray unpack, throwing on errors.
 */
package app.amqp;

import android.os.Handler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ReceiverHandler;

public abstract class PendingRequest implements Runnable {
    public final WeakReference<ReceiverHandler> handlerRef;
    public final String name;

    public JSONObject params;

    public JSONObject response = null;
    public String requestId;

    public int timeoutSeconds;

    public abstract void onResponse();

    @Override
    public final void run() {
        onResponse();
    }

    /**
     * Registration happens inside the constructor, so creating an instance already sends it.
     */
    public PendingRequest(ReceiverHandler handler, String name, JSONObject params, int timeoutSeconds) {

        this.timeoutSeconds = 60;
        this.name = name;
        this.params = params;
        handlerRef = new WeakReference<>(handler);
        register();
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Example: suffix "q" with name "test" gives "q.test"; a null or empty name gives just "q".
     */
    public final String withSuffix(String suffix) {
        return (name == null || name.isEmpty()) ? suffix : (suffix + "." + name);
    }

    /**
     * Each call clears the old response and draws a new UUID, so a reply correlated with an
     * earlier attempt's id no longer matches; a send failure becomes an error response through
     * fail.
     */
    public final void register() {
        try {
            ReceiverHandler h = handlerRef.get();
            if (h != null) {
                response = null;
                requestId = UUID.randomUUID().toString();
                h.sendRequest(this);
            }
        } catch (Exception err) {
            String msg = err.getMessage();
            fail(msg != null ? msg : "unknown");
        }
    }

    /** Sends the request again after 20 seconds. */
    public final void scheduleTimeout() {
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.postDelayed(new RegisterTask(this), 20000);
        }
    }

    /**
     * Sets an err response and posts this to the handler so onResponse runs there; once the
     * handler has been collected, onResponse never runs.
     */
    public final void fail(String msg) {
        JSONObject details = new JSONObject();
        try {
            details.put("message", msg);
            response = new JSONObject();
            response.put("err", details);
        } catch (JSONException e) { }

        Handler handler = handlerRef.get();
        if (handler != null) { handler.post(this); }
    }

    /**
     * response must already be set. Returns "msg" only when no "err" is present; otherwise throws
     * an IOException with err.message, or "Unknown" when that is missing.
     */
    public final JSONObject getMsg() throws IOException, JSONException {
        String msgId;

        if (response.has("msg") && !response.has("err")) {
            return response.getJSONObject("msg");
        }

        msgId = "Unknown";
        try {
            msgId = response.getJSONObject("err").getString("message");
        } catch (JSONException ignored) { }

        throw new IOException(msgId);
    }

    /**
     * Same rules as getMsg, for an array-valued msg.
     */
    public final JSONArray getMsgArray() throws IOException, JSONException {
        String msgId;

        if (response.has("msg") && !response.has("err")) {
            return response.getJSONArray("msg");
        }
        msgId = "Unknown";
        try {
            msgId = response.getJSONObject("err").getString("message");
        } catch (JSONException ignored) { }

        throw new IOException(msgId);
    }
}
