/*
 * Manages one TLS AMQP connection for a receiver profile. connect() reads queue and exchange names
 * from the stored profile, configures the shared factory, opens a connection and one channel,
 * binds a primary queue and its ".S" companion, and starts a request consumer on the first and a
 * reply consumer on the second. setConnecting and setConnected guard the two state flags, and each
 * real change of connected starts or stops the controller's timers, download cache and schedule
 * state. Every exception path out of connect() ends in disconnect(), which clears the flags and
 * closes channel and connection.
 */
package app.amqp;

import android.content.Context;
import android.os.SystemClock;

import com.zenbenor.receiver.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.ShutdownSignalException;

import app.analytics.Analytics;
import app.auth.ProfileStore;
import app.auth.ReceiverHandler;
import app.auth.SslHelper;
import app.config.TimeSyncScheduler;
import app.download.DownloadCache;
import app.download.StorageMode;
import app.schedule.ScheduleRefresher;
import app.time.TimeSource;
import model.CacheQueue;

public abstract class AbstractConnection {

    public final SslHelper sslHelper;
    public final ConnectionFactory factory;
    public final Context context;

    /**
     * Null until connect() opens them and reset to null by disconnect(); connect() replaces the
     * channel when binding the secondary queue fails with a channel-level error.
     */
    public Connection connection = null;
    public Channel channel = null;

    /**
     * setConnecting keeps connected equal to connecting, but with automatic recovery the shutdown
     * listener clears only connected, so connecting can stay true while connected is false.
     */
    public boolean connecting = false;
    public boolean connected = false;

    /**
     * Requests awaiting replies; the reply consumer removes entries by correlation id, and a
     * change to disconnected fails every remaining one.
     */
    public final PendingRequests pendingRequests = new PendingRequests();

    /**
     * Set from the profile on each connect(); clientId is the middle segment of a three-part
     * dotted queue name, otherwise null.
     */
    public String queue = null;
    public String exchangeName;
    public String rpcExchange;
    public String replyExchange;
    public String clientId = null;
    public String secondaryQueue;

    /**
     * Copied from the connect() argument; the shutdown listener reads it to decide whether to
     * clear only connected or both flags.
     */
    public boolean autoRecovery = false;
    public ConnectionStateListener connectionListener = null;

    /**
     * Thrown when binding the secondary queue fails with a channel-level error; connect() catches
     * it as an IOException and logs its text unchanged.
     */
    public final class ServerErrorException extends IOException {
        public ServerErrorException(ServiceConnection owner) {
            super(owner.context.getString(R.string.log_amqpServerError));
        }
    }

    public AbstractConnection(SslHelper hlp) {
        sslHelper = hlp;
        factory = new ConnectionFactory();
        context = hlp.context;
    }

    public abstract void logResource(int resourceId);
    public abstract void logText(String displayMessage);

    public final void reportErrorCode(int code) {
        logText(context.getString(R.string.log_errUnknown) + code);
    }

    /**
     * Returns at once when the value is unchanged, so the start or stop side effects run once per
     * transition even when setConnecting and a listener report the same state.
     */
    public final void setConnected(boolean connected) {

        if (connected == this.connected) { return; }

        this.connected = connected;

        if (connected) {

            logResource(R.string.log_connected);

            // The cast requires this instance to be a ServiceConnection.
            ReceiverCore ctrl = ((ServiceConnection) this).controller;
            ctrl.settings.setLocked(true);
            ReceiverHandler handler = ctrl.handler;
            ctrl.started = false;
            // Drops any queued what-1 message, the kind the shutdown listener and CommandHandler
            // post with a delay, so one queued before the link came up does not fire.
            handler.removeMessages(1);

            ConnectionTimer timer = ctrl.connTimer;
            timer.connectedSince = SystemClock.elapsedRealtime();
            // Example: while connCount is 0 the event is 2; the increment below makes every later
            // connection report 0.
            int connEvent = (timer.connCount == 0) ? 2 : 0;
            timer.connCount++;
            Analytics.current.enabled = false;
            new StatusReport(timer, handler, timer.createStatus(connEvent), connEvent);
            handler.postDelayed(new StatusCheckTask(), 1000);
            handler.postDelayed(new CloseTask(handler), 2000);

            DownloadCache cache = DownloadCache.INSTANCE;
            cache.active = true;
            cache.backoff = 1;
            CacheQueue.start(0);

            TimeSyncScheduler tss = handler.scheduler;
            // The sync flag is consumed once here; interval is a quarter of the period, e.g. a
            // period of 3600000 gives 900000.
            if (tss.pendingSync) {
                tss.pendingSync = false;
                long interval = tss.period / 4;
                {
                    long now = TimeSource.now();

                    // Whole days since the epoch, treating the time as milliseconds; e.g.
                    // 259200000 gives day 3.
                    int today = (int)TimeUnit.MILLISECONDS.toDays(now);

                    String[] servers = tss.servers();

                    boolean due = false;
                    // Stops at the first server whose schedule is due today; the scheduler is
                    // cancelled only when none is due.
                    for (String server : servers) {
                        if (tss.getSchedule(server).isDue(today)) { due = true; break; }
                    }

                    if (due) {
                        tss.schedule(0, interval);
                    } else {
                        tss.cancel();
                    }
                }
            }
        } else {
            logResource(R.string.log_disconnected);
            // Every waiting request gets a "Disconnected" error response instead of waiting for a
            // reply on this connection.
            pendingRequests.clear();

            ServiceConnection self = ((ServiceConnection) this);
            ReceiverCore ctrl = self.controller;
            if (ScheduleRefresher.isRunning()) {
                ctrl.started = true;
                ctrl.reportStatus(0, 116);
            }

            self.controller.connTimer.markDisconnected();
            // A schedule active when the link dropped is flagged for reload, which the
            // StatusCheckTask posted on the next connection acts on.
            if (ScheduleManager.scheduled) {
                ScheduleManager.needsReload = true;
            }
            ScheduleManager.scheduled = false;

            DownloadCache cache = DownloadCache.INSTANCE;
            cache.active = false;
            cache.backoff = 1;
            CacheQueue.stop();
        }
    }

    /**
     * Also drives connected to the same value, so setConnecting(true) runs the connected side
     * effects and setConnecting(false) the disconnected ones, each only if connected actually
     * changes.
     */
    public final void setConnecting(boolean connecting) {
        if (connecting == this.connecting) { return; }
        this.connecting = connecting;
        setConnected(connecting);
    }

    public final void connect(int profileId, boolean autoRecovery) {
        Context context = this.context;

        // Another attempt still marked connecting makes this call do nothing.
        if (connecting) { return; }

        this.autoRecovery  = autoRecovery;
        ProfileStore cs = null;

        try {
            logResource(R.string.log_connecting);

            cs = new ProfileStore(context, profileId);
            queue = cs.qname;
            String qn = queue;
            clientId = null;
            // Example: "a.b.c" splits into three parts and gives clientId "b"; "a.b" or "a.b.c.d"
            // leave it null.
            if (qn != null && !qn.isEmpty()) {
                String[] parts = qn.split("\\.");
                clientId = (parts.length == 3) ? parts[1] : null;
            }

            replyExchange = cs.fromex;
            exchangeName = cs.qrepex;
            rpcExchange = cs.rpcex;

            ConnectionFactory connectionFactory = factory;

            // Heartbeat is in seconds, connection timeout and recovery interval in milliseconds,
            // and frame max in bytes.
            connectionFactory.setUri("amqps://" + cs.mqServer);
            connectionFactory.setRequestedHeartbeat(20);
            // Connection and topology recovery both follow the caller's flag, so the client
            // reopens channels, bindings and consumers after a network failure only when
            // autoRecovery is true.
            connectionFactory.setAutomaticRecoveryEnabled(autoRecovery);
            connectionFactory.setTopologyRecoveryEnabled(autoRecovery);
            connectionFactory.setConnectionTimeout(60000);
            connectionFactory.setNetworkRecoveryInterval(10000);
            connectionFactory.setRequestedFrameMax(4096);
            {
                SSLContext ctx = sslHelper.createSslContext(true);
                connectionFactory.setSocketFactory(ctx.getSocketFactory());
                connectionFactory.useSslProtocol(ctx);
                connectionFactory.setSaslConfig(StorageMode.external);
            }
            // The handshake first, so a refused one fails as such; one check however often the
            // factory connects.
            connectionFactory.setConnectionPostProcessor(c -> ((SSLSocket) c.getSocket()).startHandshake());
            connectionFactory.enableHostnameVerification(new DefaultHostnameVerifier());
            connection = connectionFactory.newConnection();
            connection.addShutdownListener(new ConnectionShutdownListener((ServiceConnection) this));
            // The cast to Recoverable holds because automatic recovery makes the client return a
            // recoverable connection.
            if (autoRecovery) {
                connectionListener = new ConnectionStateListener(((ServiceConnection) this));
                ((Recoverable) connection).addRecoveryListener(connectionListener);
            }

            channel = connection.createChannel();
            // Prefetch of one: each delivery must be acked or rejected before the consumer gets
            // the next.
            channel.basicQos(1);
            // Binds the queue to the profile's inbound exchange with the queue name as routing
            // key; queueBind fails if the queue does not already exist on the broker.
            channel.queueBind(cs.qname, cs.toex, cs.qname);

            secondaryQueue = cs.qname + ".S";
            try {
                channel.queueBind(secondaryQueue, cs.toex, secondaryQueue);
            } catch (IOException e) {
                Throwable error = e.getCause();
                // A channel-level (soft) error: send the queue name on a fresh channel and give up
                if (error instanceof ShutdownSignalException && !((ShutdownSignalException) error).isHardError()) {
                    channel = connection.createChannel();
                    channel.basicQos(1);
                    channel.basicPublish(exchangeName, exchangeName, null, cs.qname.getBytes(StandardCharsets.UTF_8));

                    throw new ServerErrorException((ServiceConnection) this);
                }
            }

            // Both consumers use manual acknowledgement, so AmqpReply, CommandTask and the
            // consumers ack or reject each delivery themselves.
            channel.basicConsume(cs.qname, false, new RequestConsumer(((ServiceConnection) this), channel));
            channel.basicConsume(secondaryQueue, false, new ReplyConsumer(((ServiceConnection) this), channel));

            // Reached only after both consumers are registered, so the connected side effects
            // start with delivery already set up.
            setConnecting(true);
        } catch (IOException cause) {
            setConnecting(false);

            Throwable error = cause.getCause();
            int message;
            // A broker refusal arrives as a ShutdownSignalException cause: a connection-level
            // (hard) one reports code 1001, a channel-level one logs the forbidden message.
            if (error instanceof ShutdownSignalException) {
                if (((ShutdownSignalException) error).isHardError()) {
                    reportErrorCode(1001);
                    disconnect();
                    return;
                }
                message = R.string.log_forbidden;
            } else if (cause instanceof SSLHandshakeException) {
                message = R.string.log_certificate;
            } else if (cause instanceof SocketTimeoutException) {
                message = R.string.log_connTimeout;
            } else if (cause instanceof ConnectException) {
                // cs is null when the profile could not be read, and then "?" replaces %s in the
                // text.
                String server = (cs != null) ? cs.mqServer : "?";
                String text = context.getString(R.string.log_serverUnreachable);
                text = text.replace("%s", server);
                logText(text);
                disconnect();
                return;
            } else if (cause instanceof ServerErrorException) {
                logText(cause.getMessage());
                disconnect();
                return;
            } else {
                reportErrorCode(1010);
                disconnect();
                return;
            }
            logResource(message);

            disconnect();
        } catch (Exception cause) {
            setConnecting(false);
            // Any other failure, such as a malformed URI rejected by setUri, reports code 1020.
            reportErrorCode(1020);
            disconnect();
        }
    }

    /**
     * Clears the flags first, running the disconnected side effects if connected was set, then
     * closes channel and connection; with both already null it changes nothing more.
     */
    public final void disconnect() {

        setConnecting(false);

        try {
            Channel ch = channel;
            ConnectionStateListener listener = connectionListener;
            Connection conn = connection;

            // The recovery listener is removed before closing so a recovery finishing during
            // teardown cannot set connected again.
            if (listener != null && conn != null) {
                try {
                    ((Recoverable) conn).removeRecoveryListener(listener);
                } catch (Exception ignored) {
                }
            }

            if (ch != null) {
                try {
                    // A failure closing the channel is ignored so the connection is still closed.
                    ch.close();
                } catch (Exception ignored) {

                }
                channel = null;
            }

            if (conn != null) {
                conn.close();
                connection = null;
            }

        } catch (Exception e) {
            // If closing the connection throws, channel is cleared here and connection just below,
            // so both end up null either way.
            channel = null;
        }
        connection = null;
    }
}
