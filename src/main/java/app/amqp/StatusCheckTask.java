/*
 * Posted one second after connecting; restarts the schedule manager when a reload was flagged, for
 * example by a disconnect while a schedule was active.
 */
package app.amqp;

public final class StatusCheckTask implements Runnable {
    @Override
    public final void run() {
        if (ScheduleManager.needsReload) {
            ScheduleManager.restart();
        }
    }
}
