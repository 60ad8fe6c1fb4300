package w0;

import com.rabbitmq.client.AMQP;

/** Adapts {@link AMQP.BasicProperties}: h is the correlation id, i the reply-to address. */
public final class e_2 extends AMQP.BasicProperties {
    public final String h;
    public final String i;

    public e_2(String h, String i) {
        super(null, null, null, null, null, h, i, null, null, null, null, null, null, null);
        this.h = h;
        this.i = i;
    }
}
