package app.auth;

/**
 * Runs on the service handler once NTP samples first agree, and sets the system time from the
 * agreed offset.
 */
public final class TimeSyncStarter implements Runnable {
    public final NtpHostSetting clock;
    public final long offset;

    /**
     * The offset is captured when the task is queued and applied when it runs.
     */
    public TimeSyncStarter(NtpHostSetting clock, long offset) {
        this.clock = clock;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // The offset is applied on the service handler's thread, not on the NTP thread.
        clock.update(offset);
    }
}
