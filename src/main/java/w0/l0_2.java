package w0;

import com.rabbitmq.client.Envelope;

/** Adapts {@link Envelope}, keeping only the delivery tag. */
public final class l0_2 {
    public final long a;

    l0_2(long deliveryTag) {
        a = deliveryTag;
    }
}
