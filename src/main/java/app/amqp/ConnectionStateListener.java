package app.amqp;

import w0.b0_2;
import w0.t0_2;
import w0.v0_2;
import w0.y_2;

/**
 * Runs after auto recovery restores the connection or a channel, and marks the connection online
 * again.
 */
public final class ConnectionStateListener implements v0_2 {
    private final AbstractConnection owner;

    @Override
    public final void a(t0_2 recoverable) {
        AbstractConnection conn = owner;
        if (!(recoverable instanceof b0_2)) {
            if (recoverable instanceof y_2) {
                ((y_2) recoverable).c();
                conn.getClass();
            }
        } else {
            conn.getClass();
        }
        conn.setConnected(true);
    }

    @Override
    public final void b() {
        owner.getClass();
    }

    public ConnectionStateListener(ServiceConnection iCommand) {
        owner = iCommand;
    }
}
