package app.auth;

import app.time.TimeSource;

/**
 * Runs on the service handler once NTP samples first agree, and sets the system time from the
 * clock.
 */
public final class TimeSyncStarter implements Runnable {
    public final NtpHostSetting clock;

    public TimeSyncStarter(NtpHostSetting clock) {
        this.clock = clock;
    }

    @Override
    public final void run() {
        clock.update(TimeSource.offset());
    }
}
