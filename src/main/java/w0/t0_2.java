package w0;

import com.rabbitmq.client.Recoverable;

/** Adapts {@link Recoverable}: d adds and s removes a recovery listener. */
public interface t0_2 {
    void d(v0_2 listener);

    void s(v0_2 listener);
}
