/*
 * connect() registers this only when automatic recovery is on; once the client has recovered, it
 * sets connected again, rerunning the connected side effects that the shutdown listener's
 * setConnected(false) undid.
 */
package app.amqp;

import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

public final class ConnectionStateListener implements RecoveryListener {
    private final AbstractConnection owner;

    @Override
    public final void handleRecovery(Recoverable recoverable) {
        owner.setConnected(true);
    }

    @Override
    public final void handleRecoveryStarted(Recoverable recoverable) {
    }

    public ConnectionStateListener(ServiceConnection connection) {
        owner = connection;
    }
}
