/*
 * Keeps an NTP-derived mapping from SystemClock.elapsedRealtime to server time on its own
 * HandlerThread. requestNtp takes one validated sample, made of a request time and an offset.
 * addSample keeps samples in a ten-slot ring, from which computeStats averages offsets and
 * computeDrift fits a drift rate. filterSample defers or rejects samples that stray from the fit,
 * publishes the reference point and drift to TimeSource, and picks the next poll interval between
 * 2 and 20 minutes. SyncTask drives these calls.
 */
package app.ntp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.auth.NtpHostSetting;
import app.time.TimeSource;

public class TrueTimeClock {
    public volatile String host = "";
    public final long[] localTimes = new long[10]; // SystemClock - millis
    /**
     * addSample stores requestNtp's offset element here, so each entry is server time minus local
     * time.
     */
    public final long[] serverTimes = new long[10]; // Server - millis
    /**
     * Drift fitted after each filtered sample, kept in that sample's slot.
     */
    public final double[] drifts = new double[10]; // slope
    /**
     * Stops at 10; once the ring is full, writeIndex marks the oldest slot, which is the fit's
     * reference.
     */
    public int sampleCount = 0;
    public int writeIndex = 0;
    /**
     * Remaining syncs at a fixed 2-minute interval.
     */
    public int burstCount = 6;
    /**
     * Long.MAX_VALUE until the first filterSample, so the late-poll check cannot fire before an
     * interval exists.
     */
    public long pollInterval = Long.MAX_VALUE;
    public long nextSyncAt;
    /**
     * Holds up to four samples deviating more than 5 ppm until the best of them is taken.
     */
    public final long[] pendingLocal = new long[4];
    public final long[] pendingServer = new long[4];
    public final long[] pendingError = new long[4];
    public int pendingCount = 0;
    public boolean started = false;
    public final Context context;
    public double driftCoefficient = 0;
    public final WeakReference<Handler> handlerRef;
    public volatile boolean syncFailed = false;

    /**
     * The cast requires every instance to be an NtpHostSetting.
     */
    public final SyncTask syncRunnable = new SyncTask((NtpHostSetting) this);
    public HandlerThread thread;


    public TrueTimeClock(KvReceiverService context) {
        this.context = context;
        this.thread = new HandlerThread("ntpThread", Process.THREAD_PRIORITY_DEFAULT);
        this.thread.start();
        Handler handler = new Handler(this.thread.getLooper());
        // Only a weak reference is kept, and SyncTask stops rescheduling once the handler is gone.
        this.handlerRef = new WeakReference<>(handler);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.driftCoefficient = prefs.getFloat(context.getString(R.string.pref_clockKoef), 0f);
        String serverHost = prefs.getString(context.getString(R.string.pref_ntpHost), null);
        // Host lookup order: saved preference, then the global ntp_server setting, then the
        // platform config_ntpServer resource, then time.android.com.
        if (serverHost == null) {
            serverHost = Settings.Global.getString(context.getContentResolver(), "ntp_server");
            if (serverHost == null) {
                Resources resources = context.getResources();
                int defaultServerResId = Resources.getSystem().getIdentifier("config_ntpServer", "string", "android");
                String defaultServer = "time.android.com";
                try {
                    // getIdentifier returns 0 when the resource is absent, and getString then
                    // throws, which leaves the default in place.
                    defaultServer = resources.getString(defaultServerResId);
                } catch (Exception ignored) {
                }
                serverHost = defaultServer;
            }
        }
        this.setHost(serverHost);

        // The first sync runs 5 seconds after construction.
        handler.postDelayed(this.syncRunnable, 5000L);
    }

    /**
     * Sends one NTP request to the current host.
     *
     * @return an array with 2 longs: 0 = SystemClock when the request was sent; 1 = offset of the server time to SystemClock
     * @throws IOException on network errors or an untrusted response
     */
    public static long[] requestNtp(TrueTimeClock clock) throws IOException {
        // One buffer serves both request and reply, so after receive every read sees the server's
        // bytes.
        byte[] buffer = new byte[48];
        DatagramSocket socket = null;
        try {
            String host;
            synchronized (clock.host) {
                host = clock.host;
            }

            InetAddress address = InetAddress.getByName(host);
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // Leap indicator 0, version 3, mode 3 (client)
            request.getData()[0] = 27;
            // Times are elapsedRealtime rather than wall-clock time, so the returned offset maps
            // elapsedRealtime onto server time.
            long requestTime = SystemClock.elapsedRealtime();
            long requestTicks = requestTime;

            // The server echoes this value as the originate timestamp at byte 24, which
            // readTimestamp brings back to the same local scale.
            writeTimestamp(request.getData(), requestTime);


            socket = new DatagramSocket();
            // receive blocks at most 30 seconds and then throws, which SyncTask counts as a failed
            // attempt.
            socket.setSoTimeout(30000);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long responseTicks = SystemClock.elapsedRealtime();
            // Because requestTicks equals requestTime, this is the elapsedRealtime at receipt.
            long responseTime = requestTime + (responseTicks - requestTicks);

            long originateTime = readTimestamp(24, buffer);
            long receiveTime = readTimestamp(32, buffer);
            long transmitTime = readTimestamp(40, buffer);

            // Root delay is 16.16 fixed-point seconds; dividing by 65.536 gives milliseconds, so
            // the limit is 100 ms.
            double rootDelay = readUInt32(4, buffer) / 65.536;
            if (rootDelay > 100) {
                throw new NtpException("Invalid response from NTP server. %s violation. %f [actual] > %f [expected]", "root_delay", (float) rootDelay, 100f);
            }
            double rootDispersion = readUInt32(8, buffer) / 65.536;
            if (rootDispersion > 100) {
                throw new NtpException("Invalid response from NTP server. %s violation. %f [actual] > %f [expected]", "root_dispersion", (float) rootDispersion, 100f);
            }


            byte mode = (byte) (buffer[0] & 7);
            // Only server (4) or broadcast (5) mode is accepted.
            if (mode != 4 && mode != 5) {
                throw new NtpException("untrusted mode value for TrueTime: " + mode);
            }
            int stratum = buffer[1] & 255;
            if (stratum < 1 || stratum > 15) {
                throw new NtpException("untrusted stratum value for TrueTime: " + stratum);
            }


            byte leapIndicator = (byte) (buffer[0] >> 6 & 3);
            // Leap indicator 3 marks an unsynchronized server clock.
            if (leapIndicator == 3) {
                throw new NtpException("unsynchronized server responded for TrueTime");
            }


            // Round trip minus server hold time: with T1=1000, T2=5000, T3=5002 and T4=1010 this
            // is |10 - 2| = 8 ms.
            double responseDelay = Math.abs((responseTime - originateTime) - (transmitTime - receiveTime));
            if (responseDelay >= 750) {
                throw new NtpException("%s too large for comfort %f [actual] >= %f [expected]", "server_response_delay", (float) responseDelay, 750);
            }
            long requestDelay = Math.abs(originateTime - responseTime);
            if (requestDelay >= 10000) {
                throw new NtpException("Request was sent more than 10 seconds back " + requestDelay);
            }
            // ((T2 - T1) + (T3 - T4)) / 2; the example above gives (4000 + 3992) / 2 = 3996.
            return new long[]{
                    requestTime, (transmitTime - responseTime + (receiveTime - originateTime)) / 2
            };
        } finally {
            // Runs on every path, including rejections and timeouts.
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Returns Long.MAX_VALUE while there are fewer than three samples or the offsets disagree.
     * Example: 100, 101, 99, 102 and 130 give mean 106 with spreads 7 and 24, so 99 and 130 are
     * dropped, leaving mean 101 with spreads 1 and 1, and 101 is returned.
     */
    public static long selectOffset(TrueTimeClock clock) {
        long offset = Long.MAX_VALUE;
        if (clock.sampleCount >= 3) {
            long[] stats = clock.computeStats(new int[0]);
            if (Math.max(stats[1], stats[2]) <= 5) {
                offset = stats[0];
            } else if (clock.sampleCount >= 5) {
                // exclude the min (stats[3]) and/or max (stats[4]) sample when it deviates too far
                int excludeIndex1 = stats[1] <= 5 ? -1 : (int) stats[3]; // min_idx
                // -1 matches no index, so that side keeps all samples.
                int excludeIndex2 = stats[2] > 5 ? (int) stats[4] : -1; // max_idx
                long[] stats2 = clock.computeStats(new int[]{excludeIndex1, excludeIndex2});
                // With ten samples the trimmed mean is accepted even if it still spreads more than
                // 5 ms.
                if (Math.max(stats2[1], stats2[2]) <= 5 || clock.sampleCount == 10) {
                    offset = stats2[0];
                }
            }
        }
        return offset;
    }

    /**
     * Checks a sample against the fitted drift, adds it, refits, publishes to TimeSource, and
     * returns the predicted offset at the sample time and the delay to the next sync.
     */
    public static long[] filterSample(TrueTimeClock clock, long[] sample) throws NtpException {
        long uptime = sample[0];
        long result = sample[1];

        double drift = clock.computeDrift();

        // The reference is the oldest sample: slot 0 until the ring is full, then the slot at
        // writeIndex.
        int baseIndex = clock.sampleCount != 10 ? 0 : clock.writeIndex;

        long localTime = clock.localTimes[baseIndex];
        long serverTime = clock.serverTimes[baseIndex];
        // Deviation of the new sample from the current drift estimate, in ppm
        long offset = Math.abs(Math.round((((result - serverTime) / (double) (uptime - localTime)) - drift) * 1000000));
        /*
         * Questionable samples are collected; once four are collected,
         * the one with the smallest deviation is used.
         */
        if (offset > 5) {
            // Example: reference offset 1000 at 0 ms, new offset 1003 at 600000 ms and drift 4e-6
            // give slope 5e-6 and a deviation of 1 ppm, so the sample passes without being held.
            boolean acceptQuestionable = clock.pendingCount < 4;
            if (acceptQuestionable) {
                clock.pendingLocal[clock.pendingCount] = uptime;
                clock.pendingServer[clock.pendingCount] = result;
                clock.pendingError[clock.pendingCount++] = offset;
                acceptQuestionable = clock.pendingCount < 4;
            }

            if (acceptQuestionable) {
                // Thrown for the first three questionable samples; SyncTask catches it and retries
                // in one second.
                throw new NtpException("Invalid NTP clockOffset. %s violation. %f [actual] > %f [expected]", "clock_offset", offset, 5f);
            } else {
                long maxError = Long.MAX_VALUE;
                int maxErrorIndex = 0;
                // Keeps the smallest deviation of the four, so the pending sample closest to the
                // fit is used.
                for (int k = 0; k != 4; ++k) {
                    if (clock.pendingError[k] < maxError) {
                        maxError = clock.pendingError[maxErrorIndex = k];
                    }
                }
                offset = clock.pendingError[maxErrorIndex];
                uptime = clock.pendingLocal[maxErrorIndex];
                result = clock.pendingServer[maxErrorIndex];
            }
        }
        // Clears pending samples once a sample is accepted.
        clock.pendingCount = 0;


        // Captured before addSample advances writeIndex, so the new drift lands in this sample's
        // slot.
        int sampleIndex = clock.writeIndex;

        clock.addSample(uptime, result);

        drift = clock.computeDrift();
        clock.drifts[sampleIndex] = drift;

        // Read again after the add, because in a full ring the oldest slot has moved.
        int idx = clock.sampleCount != 10 ? 0 : clock.writeIndex;


        long uptimeDelta = uptime - clock.localTimes[idx];
        long estimatedTime = Math.round(uptimeDelta * drift) + clock.serverTimes[idx];
        // Residual in ms: the fit's predicted offset minus the measured one.
        offset = estimatedTime - result;


        long refLocal = clock.localTimes[idx];
        long refServer = clock.serverTimes[idx];
        // Locks TimeSource.class first, then the instance; keep this order wherever both are
        // taken. notifyChanged runs only when the reference point or rate differs.
        synchronized (TimeSource.class) {
            TimeSource source = TimeSource.instance;
            synchronized (source) {
                boolean rateChanged = !(source.baseServerTime == refServer && source.baseLocalTime == refLocal && source.rate == drift);
                if (rateChanged) {
                    source.baseServerTime = refServer;
                    source.rate = drift;
                    source.baseLocalTime = refLocal;
                    source.notifyChanged(false);
                }
            }
        }

        // A sample arriving more than one interval late restarts a nine-step burst.
        if ((uptime - clock.nextSyncAt) > clock.pollInterval) {
            clock.burstCount = 9;
        }

        uptimeDelta = uptime - clock.localTimes[idx];
        // Number of intervals spanned by the stored samples.
        idx = clock.sampleCount - 1;
        long syncInterval;
        // During a burst, syncs are 2 minutes apart regardless of fit quality.
        if (!(clock.burstCount <= 0)) {

            syncInterval = 120000L;
            clock.burstCount -= 1;
        } else {
            // Mean sample spacing; e.g. ten samples over 1,800,000 ms give 200,000 ms.
            long syncInterval_ = uptimeDelta / idx;
            long offsetError = Math.abs(offset);
            if (offsetError <= 5) {
                double
                        avgDrift = 0;
                for (int i = 0; i < clock.sampleCount; i++) {
                    avgDrift += clock.drifts[i];
                }
                avgDrift /= clock.sampleCount;
                // Difference in ppm between the mean stored drift and the newest fit.
                double driftPpm = Math.abs(avgDrift - drift) * 1000000;
                if (driftPpm < 3) {
                    // A stable fit stretches the interval by 1.3, e.g. 200,000 to 260,000 ms.
                    syncInterval_ = Math.round(syncInterval_ * 1.3f);
                    if (driftPpm < 2) {
                        // Saves the mean drift only when it differs from the stored coefficient by
                        // more than 2 ppm, which limits preference writes.
                        if (Math.abs(avgDrift - clock.driftCoefficient) * 1000000 > 2) {
                            Context context = clock.context;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putFloat(context.getString(R.string.pref_clockKoef), (float) avgDrift);
                            prefsEditor.commit();
                            clock.driftCoefficient = avgDrift;
                        }
                    }
                } else if (driftPpm > 5) {
                    // Between 5 and 20 ppm the interval shrinks; above 20 ppm a new burst starts.
                    if (!(driftPpm > 20)) {
                        syncInterval_ = Math.round(syncInterval_ / 1.3f);
                    } else {
                        clock.burstCount = 9;
                        syncInterval_ = 120000L;
                    }
                }
            } else {
                // Above 10 ms the interval is forced to 2 minutes and above 30 ms a burst also
                // starts; between 5 and 10 ms it only shrinks.
                if (offsetError > 10) {
                    if (offsetError > 30) {
                        clock.burstCount = 9;
                    }
                    syncInterval_ = 120000L;
                } else {
                    syncInterval_ = Math.round(syncInterval_ / 1.3f);
                }
            }
            // Clamped to between 2 and 20 minutes.
            syncInterval = syncInterval_ < 120000L ? 120000L : syncInterval_;

            syncInterval = syncInterval > 1200000L ? 1200000L : syncInterval;

        }
        clock.pollInterval = syncInterval;
        clock.nextSyncAt = (uptime + syncInterval);
        // SyncTask uses element 1 as its next delay.
        return new long[]{estimatedTime, syncInterval};
    }

    /**
     * Reads four bytes big-endian; widening to long keeps values above 2^31 positive.
     */
    public static long readUInt32(int offset, byte[] buffer) {
        int b0 = buffer[offset] & 0xFF;
        int b1 = buffer[offset + 1] & 0xFF;
        int b2 = buffer[offset + 2] & 0xFF;
        int b3 = buffer[offset + 3] & 0xFF;

        return ((long) b0 << 24) +
                ((long) b1 << 16) +
                ((long) b2 << 8) +
                (long) b3;
    }


    /**
     * Reads a 64-bit NTP timestamp (seconds and fraction since 1900).
     *
     * @return milliseconds since January 1, 1970
     */
    public static long readTimestamp(int offset, byte[] buffer) {
        long seconds = readUInt32(offset, buffer);
        long milliseconds = readUInt32(offset + 4, buffer);
        // The fraction is a 32-bit binary fraction, so 0x80000000 * 1000 / 2^32 = 500 ms.
        milliseconds *= 1000L;
        milliseconds /= 0x100000000L;
        // 2208988800 seconds separate the 1900 and 1970 epochs.
        seconds -= 2208988800L;
        seconds *= 1000L;
        milliseconds += seconds;
        return milliseconds;
    }

    /**
     * Writes msec as the NTP transmit timestamp (bytes 40..47); the last byte is random.
     */
    public static void writeTimestamp(byte[] buffer, long msec) {
        long seconds = msec / 1000L;
        seconds += 2208988800L;

        // write seconds in big endian format
        buffer[40] = (byte) (seconds >> 24);
        buffer[41] = (byte) (seconds >> 16);
        buffer[42] = (byte) (seconds >> 8);
        buffer[43] = (byte) (seconds >> 0);
        // Sub-second part as a 32-bit fraction, e.g. 500 ms becomes 0x80000000.
        long milliseconds = msec - (msec / 1000L) * 1000L;
        milliseconds *= 0x100000000L;
        milliseconds /= 1000L;

        buffer[44] = (byte) (milliseconds >> 24);
        buffer[45] = (byte) (milliseconds >> 16);
        buffer[46] = (byte) (milliseconds >> 8);
        buffer[47] = (byte) (Math.random() * 0xff);
    }

    /**
     * Writes at writeIndex and wraps to 0 after slot 9; sampleCount stops at 10, after which each
     * call overwrites the oldest sample.
     */
    public final void addSample(long referenceLocalTime, long serverTime) {
        int sampleIndex = this.writeIndex;
        this.localTimes[sampleIndex] = referenceLocalTime;
        this.serverTimes[sampleIndex] = serverTime;
        sampleIndex = ++this.writeIndex;
        if (sampleIndex == 10) {
            this.writeIndex = 0;
        }
        sampleIndex = this.sampleCount;
        if (sampleIndex != 10) {
            this.sampleCount = sampleIndex + 1;
        }
    }

    /**
     * Returns the truncated mean offset of the samples not excluded, mean minus minimum, maximum
     * minus mean, and the indices of the minimum and maximum. An index listed twice is skipped and
     * counted once.
     */
    public final long[] computeStats(int[] excludeList) {
        long totalServerTime = 0;
        long maxServerTime = Long.MIN_VALUE;
        long minServerTime = Long.MAX_VALUE;
        int skippedCount = 0;
        int maxIdx = 0;
        int minIdx = 0;
        for (int sampleIdx = 0; sampleIdx < this.sampleCount; ++sampleIdx) {
            boolean shouldSkip = false;
            for (int excludeValue : excludeList) {
                if (sampleIdx == excludeValue) {
                    ++skippedCount;
                    shouldSkip = true;
                    break;
                }
            }
            if (shouldSkip) continue;
            long serverTime = this.serverTimes[sampleIdx];
            if (serverTime > maxServerTime) {
                maxIdx = sampleIdx;
                maxServerTime = serverTime;
            }
            if (serverTime < minServerTime) {
                minIdx = sampleIdx;
                minServerTime = serverTime;
            }
            totalServerTime += serverTime;
        }
        long avgServerTime = totalServerTime / (this.sampleCount - skippedCount);
        return new long[]{
                avgServerTime,
                avgServerTime - minServerTime,
                maxServerTime - avgServerTime,
                minIdx,
                maxIdx};
    }

    /**
     * Least-squares slope through the origin of offset change against local-time change relative
     * to the oldest sample. For example, 3 ms over 600,000 ms gives 5e-6. If every sample has the
     * reference's local time, the division is 0/0 and yields NaN.
     */
    public final double computeDrift() {
        long sumDelta = 0L;
        int baseIndex = this.sampleCount != 10 ? 0 : writeIndex;
        long baseLocal = this.localTimes[baseIndex];
        long baseServer = this.serverTimes[baseIndex];
        long totalTime = 0;
        for (int i = 0; i < this.sampleCount; ++i) {
            long timeDelta = this.localTimes[i] - baseLocal;
            long serverDrift = this.serverTimes[i] - baseServer;
            totalTime += timeDelta * timeDelta;
            sumDelta += serverDrift * timeDelta;
        }
        return (double) sumDelta / (double) totalTime;
    }

    /**
     * Returns true when the new host differs from the previous one.
     */
    public boolean setHost(String newHost) {
        synchronized (this.host) {
            boolean changed = !this.host.equals(newHost);
            this.host = newHost;
            return changed;
        }
    }
}
