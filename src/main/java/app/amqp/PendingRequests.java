package app.amqp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Request list shared by the consumer, timeout and disconnect paths, so lookups and changes are
 * synchronized.
 */
public final class PendingRequests extends ArrayList<PendingRequest> {
    public final synchronized PendingRequest removeById(String iD) {
        PendingRequest request;
        Iterator<PendingRequest> it = iterator();
        while (it.hasNext()) {
            request = it.next();
            if (iD.equals(request.requestId)) {
                it.remove();
                return request;
            }
        }
        return null;
    }

    @Override
    public final synchronized boolean add(PendingRequest requestObj) {
        return super.add(requestObj);
    }

    /**
     * Every waiting request is failed before the list is emptied, so none is left unanswered.
     */
    @Override
    public final synchronized void clear() {
        Iterator<PendingRequest> it = iterator();
        while (it.hasNext()) {
            it.next().fail("Disconnected");
        }

        super.clear();
    }
}
