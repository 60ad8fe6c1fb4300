/*
 * Runs one NTP sync step on the clock's handler thread and then reschedules itself. Before the
 * clock has started, it gathers samples until selectOffset finds agreeing offsets. It then posts a
 * TimeSyncStarter to the callback handler and resets and seeds the sample ring. Later runs pass
 * each sample through filterSample, whose second element becomes the next delay. Any exception
 * sets syncFailed and retries after one second.
 */
package app.ntp;

import android.os.Handler;

import app.auth.NtpHostSetting;
import app.auth.TimeSyncStarter;

public final class SyncTask implements Runnable {
    public final TrueTimeClock clock;

    @Override
    public final void run() {
        long delay;
        try {
            long[] sample = TrueTimeClock.requestNtp(this.clock);
            this.clock.syncFailed = false;
            TrueTimeClock clock = this.clock;
            if (clock.started) {
                delay = TrueTimeClock.filterSample(clock, sample)[1];
            } else {
                clock.addSample(sample[0], sample[1]);
                long offset = TrueTimeClock.selectOffset(clock);
                if (offset != Long.MAX_VALUE) {
                    NtpHostSetting hostSetting = (NtpHostSetting) this.clock;
                    hostSetting.callbackHandler.post(new TimeSyncStarter(hostSetting, offset));
                    this.clock.started = true;
                    this.clock.writeIndex = 0;
                    this.clock.sampleCount = 0;
                    double drift = this.clock.driftCoefficient;
                    for (int i = 0; i < 3; ++i) {
                        // Zeroes the drift entry of each seeded slot before addSample advances
                        // writeIndex.
                        this.clock.drifts[this.clock.writeIndex] = 0;
                        long timeDiff = (3 - i) * 120000L;
                        // Seeds samples 6, 4 and 2 minutes before the request, extrapolating back
                        // from the chosen offset with the stored drift coefficient, so
                        // computeDrift has a baseline.
                        this.clock.addSample(sample[0] - timeDiff, offset - Math.round(timeDiff * drift));
                    }
                }
                // A zero delay repeats the request at once while offsets are still being gathered.
                delay = 0;
            }
        } catch (Exception ex) {
            this.clock.syncFailed = true;
            delay = 1000;
        }
        Handler handler = this.clock.handlerRef.get();
        if (handler == null) {
            return;
        }
        handler.postDelayed(this.clock.syncRunnable, delay);
    }

    public SyncTask(NtpHostSetting clock) {
        this.clock = clock;
    }
}
