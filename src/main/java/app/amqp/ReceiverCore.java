package app.amqp;

import android.content.Context;
import android.util.Log;

import com.zenbenor.kvconnect.KvReceiverService;

import app.auth.LogBuffer;
import app.auth.NtpHostSetting;
import app.auth.ReceiverHandler;
import app.auth.SslHelper;

/**
 * The service's link side: portal settings, the AMQP connection, the enrolment session, the
 * clock and the log that clients are sent.
 */
public final class ReceiverCore {
    public final ReceiverHandler handler;
    public final Context context;
    public final SslHelper sslHelper;
    public final ReceiverHelper settings;
    public final ServiceConnection sender;
    public final ConnectionTimer connTimer = new ConnectionTimer();
    public final LogBuffer logBuffer = new LogBuffer();
    /**
     * Session and clock stay null until the service handler's posted setup task creates them.
     */
    public ServiceSession session;
    public NtpHostSetting clock;
    public boolean started = false;
    public int mode;
    public int storedMode;

    /**
     * The callback is the service handler itself; settings are made before the connection that is
     * given this core.
     */
    public ReceiverCore(KvReceiverService.ServiceCallback handler, KvReceiverService context) {
        this.handler = handler;
        this.context = context;
        sslHelper = new SslHelper(context);
        settings = new ReceiverHelper(this, context);
        sender = new ServiceConnection(this, sslHelper, handler);
    }

    /**
     * save() also refreshes the schedules, so a new portal is applied at once.
     */
    public final void applySettings(String uri, String user) {
        settings.uri = uri;
        settings.user = user;
        settings.save();
        handler.onUri(uri);
    }

    /** Sends a status report for the event; it is sent again until the portal answers it. */
    public final void reportStatus(int code, int event) {
        // StatusReport sends itself from its constructor and resends itself, so no reference is
        // kept here.
        new StatusReport(connTimer, handler, connTimer.createStatus(event), code);
    }

    /** Adds a line to the log and sends the whole log to the clients. */
    public final void log(String line) {
        Log.i("KvReceiver", line);
        // Entries are added under the list's own lock.
        synchronized (logBuffer.entries) {
            logBuffer.entries.add(line);
        }
        // Clients always get the whole log, not just the new line, so one that missed a message
        // catches up.
        handler.sendToClients(6, logBuffer.toBundle());
    }

    public final void logResource(int resId) {
        log(context.getString(resId));
    }
}
