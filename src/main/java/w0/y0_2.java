package w0;

import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

/** Adapts {@link ShutdownListener}: a gets the client's signal as an {@link a1}. */
public interface y0_2 extends ShutdownListener {
    void a(a1 cause);

    @Override
    default void shutdownCompleted(ShutdownSignalException cause) {
        a(new a1(cause));
    }
}
