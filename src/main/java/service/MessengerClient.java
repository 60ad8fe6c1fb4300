package service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * A client of the service's Messenger. Answers come to the handler; what is sent before the bind
 * completes goes out once bound, after a message 6 that makes the service send the log and clock.
 */
public class MessengerClient {
    public final Context context;
    public final Messenger replyTo;
    public final ArrayList<Message> waiting = new ArrayList<>();
    public Messenger service = null;
    /**
     * Nothing here sets it. disconnect unbinds only if the code that binds sets it to true.
     */
    public boolean bound = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = new Messenger(binder);
            // Put first, so the service gets it before any queued message.
            waiting.add(0, Message.obtain(null, 6));
            try {
                // send now goes straight to the service. A RemoteException stops the loop, and the
                // remaining messages are cleared with the rest.
                for (Message msg : waiting) {
                    send(msg);
                }
            } catch (RemoteException ignored) {
            }
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Messages sent from now on wait in waiting until the next connection.
            service = null;
        }
    };

    public MessengerClient(Context context, Handler handler) {
        this.context = context;
        this.replyTo = new Messenger(handler);
    }

    public void send(Message msg) throws RemoteException {
        // Set on every message, queued or sent, so answers come to this client's handler.
        msg.replyTo = replyTo;
        if (service == null) {
            waiting.add(msg);
        } else {
            service.send(msg);
        }
    }

    public void disconnect() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // Cleared even when not bound, so later sends queue until the next connection.
        service = null;
    }
}
