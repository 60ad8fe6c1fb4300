package w0;

import java.io.IOException;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

/**
 * Adapts {@link DefaultConsumer}: each delivery reaches b as its delivery tag, its correlation id
 * and reply-to address, and its body; a is the channel consumed from.
 */
public abstract class j0_2 extends DefaultConsumer {
    public final y_2 a;

    protected j0_2(y_2 channel) {
        super(channel.raw);
        a = channel;
    }

    public abstract void b(l0_2 envelope, e_2 properties, byte[] body) throws IOException;

    @Override
    public final void handleDelivery(String consumerTag, Envelope envelope,
            AMQP.BasicProperties properties, byte[] body) throws IOException {
        b(new l0_2(envelope.getDeliveryTag()),
                new e_2(properties.getCorrelationId(), properties.getReplyTo()), body);
    }
}
