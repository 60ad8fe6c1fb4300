package app.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.zenbenor.kvconnect.KvReceiverService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import com.rabbitmq.client.AMQP;

import app.amqp.AmqpReply;
import app.amqp.CommandHandler;
import app.amqp.CommandTask;
import app.amqp.PendingRequest;
import app.amqp.ReceiverCore;
import app.amqp.RequestTimeout;
import app.amqp.ServiceConnection;
import app.amqp.ServiceListener;
import app.amqp.ServiceSession;
import app.config.TimeSyncScheduler;
import app.download.DownloadCache;
import app.download.ScheduleStore;
import app.time.TimeSource;
import model.PathConfig;
import receiver.client.ClientEntry;
import receiver.client.ClientRegistry;
import receiver.client.ExpiryNotifier;
import receiver.client.TaskRegistry;
import receiver.client.TimedTask;

/**
 * The service's hub on its worker thread: it creates and joins the parts of the receiver, runs
 * the messages of clients, of the broker's consumers and of its own parts, and sends clients the
 * log (6), the clock (16 to a new client, 2 on a change) and the lock of the settings (1).
 */
public class ReceiverHandler extends Handler {
    public final KvReceiverService context;
    public final ReceiverCore core;
    public final TimeSyncScheduler scheduler;
    public final CommandHandler commands;
    public final ClientRegistry clients = new ClientRegistry(0);
    /**
     * Set by the setup task posted from the constructor, and null before it runs.
     */
    public ClientRegistry certificates = null;
    public SystemClient systemClient = null;

    public ReceiverHandler(Looper looper, KvReceiverService ctx) {
        super(looper);
        context = ctx;
        // This cast fails unless the instance is a ServiceCallback, so only that subclass can be
        // built.
        final KvReceiverService.ServiceCallback self = (KvReceiverService.ServiceCallback) this;
        ArrayList<String> roots = new ArrayList<>();
        for (File dir : ctx.getExternalFilesDirs(null)) {
            // Unavailable volumes give null entries; a root is kept only if it exists as a
            // directory or can be created.
            if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                roots.add(dir.getPath());
            }
        }
        PathConfig.INSTANCE.storageRoots = roots.toArray(new String[0]);
        DownloadCache cache = DownloadCache.INSTANCE;
        cache.context = ctx;
        cache.appRoot = ctx.getApplicationInfo().dataDir;
        // Weak, so the process-wide cache does not keep a released handler alive; other parts
        // reach the handler through it.
        cache.ownerRef = new WeakReference<ReceiverHandler>(this);
        core = new ReceiverCore(self, ctx);
        scheduler = new TimeSyncScheduler(self);
        commands = new CommandHandler(self);
        new TaskRegistry(self);
        // release() clears this again.
        TimeSource.changeHandler = this;
        // The parts that block (network, package manager, key stores) are made on this thread.
        post(new Runnable() {
            @Override
            public void run() {
                core.clock = new NtpHostSetting(context, ReceiverHandler.this);
                core.session = new ServiceSession(core, context, core.sslHelper, core.settings);
                core.session.listener = new ServiceListener(core);
                systemClient = new SystemClient(self, context, core);
                certificates = new ClientRegistry(context);
                // The first connect is queued only after the session, system client and
                // certificates exist.
                sendEmptyMessage(1);
            }
        });
    }

    public static void startReceiverService(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.zenbenor.receiver", "com.zenbenor.kvconnect.KvReceiverService"));
        // From API 26 on, a service started from the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT < 26) {
            context.startService(intent);
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Any message with replyTo registers its sender. A first-time client is sent the clock,
        // the whole log and any lock before its message is handled.
        if (msg.replyTo != null && isNewClient(msg.replyTo)) {
            send(msg.replyTo, 16, clockBundle());
            send(msg.replyTo, 6, core.logBuffer.toBundle());
            if (core.settings.locked) {
                send(msg.replyTo, 1, null);
            }
        }
        switch (msg.what) {
            case 1:
                // arg1 1: the library was still recovering 20 s after a shutdown.
                if (msg.arg1 == 1 && !core.sender.connected) {
                    // The stale link is dropped so that connect starts from scratch.
                    core.sender.disconnect();
                }
                connect();
                break;
            case 2:
                sendToClients(2, clockBundle());
                break;
            case 4: {
                Bundle config = (Bundle) msg.obj;
                String uri = config.getString("uri", "");
                String user = config.getString("user", "");
                // The config is ignored while locked or when nothing changed, so resending the
                // same values does not reconnect.
                if (!core.settings.locked && !(uri.equals(core.settings.uri) && user.equals(core.settings.user))) {
                    core.applySettings(uri, user);
                    // Drops the link to the old portal; message 1 then connects with the new
                    // settings.
                    core.sender.disconnect();
                    sendEmptyMessage(1);
                }
                break;
            }
            case 6:
                if (msg.arg1 == 1) {
                    // arg1 1 clears the log, and clients are then sent the empty log.
                    core.logBuffer.clear();
                    sendToClients(6, core.logBuffer.toBundle());
                }
                break;
            case 7: {
                AmqpReply reply = (AmqpReply) msg.obj;
                // The command runs right here, on this thread.
                new CommandTask(this, reply.payload, reply).run();
                break;
            }
            case 8:
                answer((AmqpReply) msg.obj);
                break;
            case 25:
                // The certificates are reloaded first, so connect uses the new ones.
                certificates.loadCertificates();
                connect();
                break;
        }
    }

    /**
     * Connects with the stored profile; without one the device enrols with the portal, and tries
     * again in 20 s while it is not connected or not approved.
     */
    public final void connect() {
        // Any queued retry is dropped, so retries do not pile up.
        removeMessages(1);
        ServiceConnection sender = core.sender;
        // A stored profile slot means enrolment is done, so the device connects with the profile.
        if (ProfileStore.countSlots(context) > 0) {
            sender.connect(0, true);
        } else if (!core.settings.uri.isEmpty()) {
            try {
                ServiceSession session = core.session;
                // If either enrolment step has not finished yet, the device tries again in 20 s.
                if (!session.provisionCertificate() || !session.authenticate()) {
                    sendEmptyMessageDelayed(1, 20000);
                }
            } catch (Exception blocked) {
            }
            // The enrolment path queues its own retry and skips the one below.
            return;
        }
        // No retry is queued while a connect is under way.
        if (!sender.connecting) {
            sendEmptyMessageDelayed(1, 20000);
        }
    }

    /** Answers a request of the portal (message 8) once, by the keys it carries. */
    public final void answer(AmqpReply reply) {
        JSONObject request = reply.payload;
        try {
            // The first matching key wins when a request has several; a request with none of them
            // gets the whole exported state.
            if (request.has("uri")) {
                commands.handleConnect(reply, request, this);
            } else if (request.has("test")) {
                commands.handleTest(reply, request, this);
            } else if (request.has("schedule")) {
                reply.sendResult(ScheduleStore.toJson(ScheduleStore.findRow(context, request.getString("schedule"))));
            } else {
                reply.sendResult(ScheduleStore.exportState(context));
            }
        } catch (Exception e) {
            // Any failure goes back to the portal as an error answer.
            reply.sendError(e, null);
        }
    }

    /**
     * Publishes the request to the profile's request exchange, the ".S" queue to answer to, and
     * waits for the answer until its timeout.
     */
    public void sendRequest(PendingRequest r) throws IOException {
        ServiceConnection sender = core.sender;
        if (!sender.connected || sender.channel == null) {
            throw new IOException("amqpNotConnected");
        }
        // Registered before publishing, so an answer that comes at once finds it; a failed publish
        // removes it again.
        sender.pendingRequests.add(r);
        try {
            sender.channel.basicPublish(sender.rpcExchange, r.withSuffix(sender.clientId),
                    new AMQP.BasicProperties.Builder().correlationId(r.requestId).replyTo(sender.secondaryQueue).build(),
                    r.params.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            sender.pendingRequests.removeById(r.requestId);
            throw e;
        }
        // The timeout is queued only after a successful publish.
        postDelayed(new RequestTimeout(sender, r.requestId), r.timeoutSeconds * 1000L);
    }

    /** A task sent to a client; unless taken back in time, it runs with "_clientTimeExpired". */
    public final void submitTask(TimedTask task) {
        synchronized (TaskRegistry.pendingTasks) {
            // The id and the list entry change together under the list's lock, so ids stay unique.
            task.taskId = ++TaskRegistry.taskCounter;
            TaskRegistry.pendingTasks.add(task);
        }
        // Multiplied as long, so large timeouts do not overflow int.
        postDelayed(new ExpiryNotifier(task), task.timeoutSeconds * 1000L);
    }

    /** Forgets the stored profiles before the device moves to another portal. */
    public void clearData() {
        ProfileStore.deleteFrom(context, 0);
    }

    public void onUri(String uri) {
    }

    public void release() {
        // Drops every queued message and runnable, including retries, request timeouts and task
        // expiries.
        removeCallbacksAndMessages(null);
        TimeSource.changeHandler = null;
        scheduler.cancel();
        if (systemClient != null && systemClient.responseReceiver != null) {
            // The receiver is unregistered only if the system client created one.
            context.unregisterReceiver(systemClient.responseReceiver);
        }
        if (core.clock != null) {
            core.clock.thread.quit();
        }
        // The link is dropped last, after nothing more can be queued on this handler.
        core.sender.disconnect();
    }

    public final void sendToClients(int what, Bundle data) {
        clients.sendToClients(Message.obtain(null, what, data), -1);
    }

    public final boolean isNewClient(Messenger messenger) {
        // The check and the add happen under one lock, so a client is added only once.
        synchronized (clients) {
            @SuppressWarnings("unchecked")
            ArrayList<ClientEntry> list = (ArrayList<ClientEntry>) clients.clients;
            for (ClientEntry entry : list) {
                if (entry.messenger.equals(messenger)) {
                    return false;
                }
            }
            list.add(new ClientEntry(messenger, 2));
            return true;
        }
    }

    public static void send(Messenger messenger, int what, Bundle data) {
        try {
            messenger.send(Message.obtain(null, what, data));
        } catch (RemoteException ignored) {
        }
    }

    /** The clock as clients take it: offset "o", base "b", rate "k", zone "t". */
    public static Bundle clockBundle() {
        Bundle bundle = new Bundle();
        // Both locks are held, so the four values come from one state and not from a change that
        // is only half applied.
        synchronized (TimeSource.class) {
            TimeSource source = TimeSource.instance;
            synchronized (source) {
                bundle.putLong("o", source.baseServerTime);
                bundle.putLong("b", source.baseLocalTime);
                bundle.putDouble("k", source.rate);
                bundle.putString("t", source.zoneName);
            }
        }
        return bundle;
    }
}
