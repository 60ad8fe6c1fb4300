package w0;

import java.io.IOException;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Recoverable;

/**
 * Adapts {@link Connection}. d and s need the recovering connection (automatic recovery on);
 * otherwise they throw ClassCastException.
 */
public final class b0_2 implements t0_2 {
    private final Connection conn;

    b0_2(Connection conn) {
        this.conn = conn;
    }

    public void b(y0_2 listener) {
        conn.addShutdownListener(listener);
    }

    public y_2 o() throws IOException {
        try {
            return new y_2(conn.createChannel());
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    public void close() throws IOException {
        try {
            conn.close();
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }

    @Override
    public void d(v0_2 listener) {
        ((Recoverable) conn).addRecoveryListener(listener);
    }

    @Override
    public void s(v0_2 listener) {
        ((Recoverable) conn).removeRecoveryListener(listener);
    }
}
