/*
 * Reacts to the client reporting the connection shut down: it clears the connection state, marks
 * the timer disconnected, and replaces any queued what-1 handler message with one due in 20
 * seconds.
 */
package app.amqp;

import android.os.Handler;
import android.os.Message;

import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

public final class ConnectionShutdownListener implements ShutdownListener {
    private final AbstractConnection owner;

    @Override
    public final void shutdownCompleted(ShutdownSignalException shutdownSignal) {
        AbstractConnection conn = owner;
        boolean wasAutoRecovered = conn.autoRecovery;

        // With automatic recovery only connected is cleared, so connecting stays true and
        // connect() keeps returning early while the client recovers; otherwise both flags are
        // cleared.
        if (wasAutoRecovered) {
            conn.setConnected(false);
        } else {
            conn.setConnecting(false);
        }
        ServiceConnection service = (ServiceConnection) conn;
        ReceiverCore core = service.controller;
        ConnectionTimer timer = core.connTimer;
        timer.markDisconnected();

        Handler handler = service.handler;
        handler.removeMessages(1);
        // arg1 is 1 when the core's sender is still marked connecting and 0 otherwise.
        Message msg = handler.obtainMessage(1, core.sender.connecting ? 1 : 0, 0);
        handler.sendMessageDelayed(msg, 20000);
    }

    public ConnectionShutdownListener(ServiceConnection connection) {
        owner = connection;
    }
}
