package app.amqp;

import android.os.Handler;
import android.os.Message;

import w0.a1;
import w0.y0_2;

/**
 * Runs when the broker connection shuts down. It drops the online state and posts message 1 after
 * 20 seconds, with arg1 set to 1 if a connect was in progress.
 */
public final class ConnectionShutdownListener implements y0_2 {
    private final AbstractConnection owner;

    @Override
    public final void a(a1 shutdownSignal) {
        AbstractConnection conn = owner;
        boolean wasConnected = conn.connected,
                wasAutoRecovered = conn.autoRecovery,
                isHardError = shutdownSignal.b;

        // With auto recovery the connecting flag stays set so recovery can restore it; otherwise
        // both flags are cleared.
        if (wasAutoRecovered) {
            conn.setConnected(false);
        } else {
            conn.setConnecting(false);
        }
        ServiceConnection service = (ServiceConnection) conn;
        ReceiverCore core = service.controller;
        ConnectionTimer timer = core.connTimer;
        timer.markDisconnected();

        Handler handler = service.channel2;
        handler.removeMessages(1);
        Message msg = handler.obtainMessage(1, core.sender.connecting ? 1 : 0, 0);
        handler.sendMessageDelayed(msg, 20000);
    }

    public ConnectionShutdownListener(ServiceConnection iCommand) {
        owner = iCommand;
    }
}
