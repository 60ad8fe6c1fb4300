package w0;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;
import com.rabbitmq.client.SaslConfig;

/**
 * Adapts {@link ConnectionFactory}. The public fields hold its settings, start at the client's
 * defaults and are applied by {@link #c()} just before connecting.
 */
public final class d0_2 extends ConnectionFactory {
    public int f = DEFAULT_FRAME_MAX;
    public int g = DEFAULT_HEARTBEAT;
    public int h = DEFAULT_CONNECTION_TIMEOUT;
    public boolean r = true;
    public boolean s = true;
    public long t = DEFAULT_NETWORK_RECOVERY_INTERVAL;
    public SocketFactory l = SocketFactory.getDefault();
    public SSLContext v;
    public SaslConfig m = DefaultSaslConfig.PLAIN;

    /** setUri; an "amqps" URI installs a TLS socket factory, which is copied into l. */
    public void d(String uri) throws URISyntaxException, GeneralSecurityException {
        setUri(uri);
        l = getSocketFactory();
    }

    /**
     * enableHostnameVerification, after the TLS handshake is completed, so a refused handshake
     * fails as such; one check a factory, however often it connects.
     */
    public void b(HostnameVerifier verifier) {
        setConnectionPostProcessor(context -> {
            if (context.getSocket() instanceof SSLSocket) {
                ((SSLSocket) context.getSocket()).startHandshake();
            }
        });
        enableHostnameVerification(verifier);
    }

    /** Applies the fields, then opens the connection (newConnection). */
    public b0_2 c() throws IOException, TimeoutException {
        setRequestedFrameMax(f);
        setRequestedHeartbeat(g);
        setConnectionTimeout(h);
        setAutomaticRecoveryEnabled(r);
        setTopologyRecoveryEnabled(s);
        setNetworkRecoveryInterval(t);
        if (v != null) {
            useSslProtocol(v);
        }
        setSocketFactory(l);
        setSaslConfig(m);
        try {
            return new b0_2(newConnection());
        } catch (IOException e) {
            throw a1.wrap(e);
        }
    }
}
