package w0;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Recoverable;

/**
 * Adapts {@link Channel}. l, e and c declare no checked exceptions: an I/O failure there is
 * rethrown as {@link UncheckedIOException}.
 */
public class y_2 implements t0_2 {
    final Channel raw;

    y_2(Channel raw) {
        this.raw = raw;
    }

    /** basicQos(1). */
    public void i() throws IOException {
        try {
            raw.basicQos(1);
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    /** queueBind. */
    public void h(String queue, String exchange, String routingKey) throws IOException {
        try {
            raw.queueBind(queue, exchange, routingKey);
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    /** basicPublish; null properties are allowed. */
    public void a(String exchange, String routingKey, e_2 props, byte[] body) throws IOException {
        try {
            raw.basicPublish(exchange, routingKey, props, body);
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    /** basicConsume with manual acknowledgement; returns the consumer tag. */
    public String g(String queue, j0_2 consumer) throws IOException {
        try {
            return raw.basicConsume(queue, false, consumer);
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    /** basicAck of one delivery. */
    public void l(long deliveryTag) {
        try {
            raw.basicAck(deliveryTag, false);
        } catch (IOException e) {
            throw new UncheckedIOException(a1.wrap(e));
        }
    }

    /** basicReject of one delivery, without requeueing it. */
    public void e(long deliveryTag) {
        try {
            raw.basicReject(deliveryTag, false);
        } catch (IOException e) {
            throw new UncheckedIOException(a1.wrap(e));
        }
    }

    /** getChannelNumber. */
    public int c() {
        return raw.getChannelNumber();
    }

    public void close() throws IOException, TimeoutException {
        try {
            raw.close();
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    @Override
    public void d(v0_2 listener) {
        ((Recoverable) raw).addRecoveryListener(listener);
    }

    @Override
    public void s(v0_2 listener) {
        ((Recoverable) raw).removeRecoveryListener(listener);
    }
}
