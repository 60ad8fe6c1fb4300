package com.zenbenor.receiver;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A time server on localhost:123 (stratum 1, mode 4) whose clock is elapsedRealtime plus offset,
 * running drift (a fraction) fast; fault, when set, spoils each answer. Robolectric's
 * elapsedRealtime moves only when a test advances it, so the clock's samples agree to the ms.
 */
public final class NtpResponder extends Thread implements AutoCloseable {
    public final DatagramSocket socket;
    public final long offset;
    public final AtomicInteger requests = new AtomicInteger();
    public volatile Consumer<ByteBuffer> fault;
    public volatile double drift;

    public NtpResponder(long offset) throws IOException {
        this.offset = offset;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        // One 48-byte buffer serves every request; after receive it holds the sender's address, so
        // send answers that same client.
        DatagramPacket packet = new DatagramPacket(new byte[48], 48);
        try {
            while (true) {
                socket.receive(packet);
                ByteBuffer b = ByteBuffer.wrap(packet.getData());
                long elapsed = SystemClock.elapsedRealtime();
                // Drift scales elapsed time, so drift 0.001 at an elapsed time of 100000 ms adds
                // 100 ms.
                long now = elapsed + offset + Math.round(elapsed * drift);
                // The client's transmit timestamp (bytes 40-47) is copied to the originate field
                // first, because byte 40 is overwritten below. 0x1c means leap 0, version 3, mode
                // 4.
                b.putLong(24, b.getLong(40)).put(0, (byte) 0x1c).put(1, (byte) 1).putInt(4, 0).putInt(8, 0);
                put(put(b, 32, now), 40, now);
                Consumer<ByteBuffer> f = fault;
                if (f != null) {
                    f.accept(b);
                }
                requests.incrementAndGet();
                socket.send(packet);
            }
        } catch (IOException closed) {
        }
    }

    static ByteBuffer put(ByteBuffer b, int at, long ms) {
        // NTP counts from 1900, which is 2208988800 s before 1970. The fraction is in units of
        // 2^-32 s, so 500 ms gives 0x80000000.
        return b.putInt(at, (int) (ms / 1000 + 2208988800L)).putInt(at + 4, (int) (ms % 1000 * 0x100000000L / 1000));
    }

    @Override
    public void close() {
        socket.close();
    }
}
