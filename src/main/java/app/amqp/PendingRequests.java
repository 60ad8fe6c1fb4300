/*
 * Synchronised list of requests awaiting replies, searched by request id when a reply or timeout
 * arrives. clear() fails each request with "Disconnected", which posts its onResponse to the
 * handler, and then empties the list.
 */
package app.amqp;

import java.util.ArrayList;
import java.util.Iterator;

public final class PendingRequests extends ArrayList<PendingRequest> {
    /**
     * Removes and returns the first entry with this id, or null when none matches; id must not be
     * null.
     */
    public final synchronized PendingRequest removeById(String id) {
        PendingRequest request;
        Iterator<PendingRequest> it = iterator();
        while (it.hasNext()) {
            request = it.next();
            if (id.equals(request.requestId)) {
                it.remove();
                return request;
            }
        }
        return null;
    }

    @Override
    public final synchronized boolean add(PendingRequest request) {
        return super.add(request);
    }

    @Override
    public final synchronized void clear() {
        Iterator<PendingRequest> it = iterator();
        while (it.hasNext()) {
            it.next().fail("Disconnected");
        }

        super.clear();
    }
}
