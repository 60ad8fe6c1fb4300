package w0;

import java.io.IOException;

import com.rabbitmq.client.ShutdownSignalException;

/**
 * Adapts {@link ShutdownSignalException}: a copy of the client's signal (kept as the cause) that
 * exposes isHardError() as {@link #b}.
 */
public final class a1 extends ShutdownSignalException {
    public final boolean b;

    public a1(ShutdownSignalException src) {
        super(src.isHardError(), src.isInitiatedByApplication(), src.getReason(),
                src.getReference(), "", null);
        initCause(src);
        b = src.isHardError();
    }

    /**
     * Returns e unchanged unless its cause is a raw signal; then an IOException whose cause is
     * that signal as an a1.
     */
    static IOException wrap(IOException e) {
        Throwable cause = e.getCause();
        if (!(cause instanceof ShutdownSignalException) || cause instanceof a1) {
            return e;
        }
        return new IOException(e.getMessage(), new a1((ShutdownSignalException) cause));
    }
}
