/*
 * Posted by setConnected two seconds after a connection comes up; runs ScheduleStore.syncPending
 * with false for the handler.
 */
package app.amqp;

import app.auth.ReceiverHandler;
import app.download.ScheduleStore;

public final class CloseTask implements Runnable {
    public final ReceiverHandler handler;

    public CloseTask(ReceiverHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        ScheduleStore.syncPending(handler, false);
    }
}
