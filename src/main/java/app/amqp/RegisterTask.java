/*
 * Posted by scheduleTimeout; registers the request again, which gives it a new id.
 */
package app.amqp;

public final class RegisterTask implements Runnable {
    public final PendingRequest request;

    public RegisterTask(PendingRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        request.register();
    }
}
