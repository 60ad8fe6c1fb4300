/*
 * A Writer that collects characters into a buffer and empties the buffer at each newline, on flush
 * and on close. The shown code deletes the buffered text and does not forward it anywhere.
 */
package app.log;

import java.io.Writer;

public final class LineLogWriter extends Writer {
    public final StringBuilder buffer = new StringBuilder(128);

    public final void flushBuffer() {
        StringBuilder buf = this.buffer;
        if (buf.length() > 0) {
            buf.delete(0, buf.length());
        }
    }

    @Override
    public final void close() {
        flushBuffer();
    }

    @Override
    public final void flush() {
        flushBuffer();
    }

    @Override
    public final void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char c = cbuf[off + i];
            if (c == '\n') {
                flushBuffer();
            } else {
                this.buffer.append(c);
            }
        }
    }
}
