/*
 * Schedules through ScheduleRefresher with 2 and "reboot", swallowing any exception so the
 * runnable never throws.
 */
package app.amqp;

import app.schedule.ScheduleRefresher;

public final class RebootTask implements Runnable {

    @Override
    public final void run() {
        try {
            ScheduleRefresher.schedule(2, "reboot");
        } catch (Exception ignored) {
        }
    }
}
