package w0;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

/**
 * Adapts {@link RecoveryListener}: a gets the recovered connection or channel wrapped, b is told
 * that recovery started.
 */
public interface v0_2 extends RecoveryListener {
    void a(t0_2 recoverable);

    void b();

    @Override
    default void handleRecovery(Recoverable recoverable) {
        a(recoverable instanceof Channel
                ? new y_2((Channel) recoverable)
                : new b0_2((Connection) recoverable));
    }

    @Override
    default void handleRecoveryStarted(Recoverable recoverable) {
        b();
    }
}
