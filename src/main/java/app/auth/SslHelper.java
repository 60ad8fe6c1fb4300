package app.auth;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * TLS for the portal, the broker and downloads: the system CAs plus the profile's trust store,
 * and the profile's client key.
 */
public final class SslHelper {
    public final Context context;
    public SSLContext sslContext = null;
    public String password = null;
    public String keyPassword = null;
    public KeyStore trustStore = null;

    public SslHelper(Context context) {
        this.context = context;
    }

    /**
     * Trusts the system CAs and the stored trust store of profile 0 (or the one in memory before
     * enrolment); with withKey the profile's client key is presented too.
     */
    public final SSLContext createSslContext(boolean withKey) throws Exception {
        // Profile 0's device value is the password for both the trust store and the key store.
        String devicePassword = new ProfileStore(context, 0).device;
        File bks = ProfileStore.certFile(context, 0, true);
        if (bks.exists()) {
            // The password must be set before loadTrustStore, which reads it.
            password = devicePassword;
            try (InputStream in = new FileInputStream(bks)) {
                loadTrustStore(in);
            }
        } else if (trustStore == null) {
            loadTrustStore(null);
        }
        KeyManager[] keys = null;
        if (withKey) {
            char[] keyPw = devicePassword.toCharArray();
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            // withKey needs profile 0's key file; if it is missing, this throws.
            try (InputStream in = new FileInputStream(ProfileStore.certFile(context, 0, false))) {
                p12.load(in, keyPw);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(p12, keyPw);
            keys = factory.getKeyManagers();
        }
        // With the client key TLS 1.2: the server takes or refuses the key within the handshake, so
        // a refused key fails connect as a handshake error; in TLS 1.3 it shows on a later read.
        SSLContext ctx = SSLContext.getInstance(withKey ? "TLSv1.2" : "TLS");
        // A null SecureRandom takes the platform default.
        ctx.init(keys, new TrustManager[] { new CombinedTrustManager(trustStore) }, null);
        return ctx;
    }

    public final HttpsURLConnection openClientConnection(URL url) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(createSslContext(false).getSocketFactory());
        // 15 s each to connect and to read, so a portal that does not answer fails instead of
        // blocking the thread.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return conn;
    }

    public static void sendJsonPut(HttpsURLConnection conn, JSONObject json) throws IOException {
        // Method and output must be set before getOutputStream opens the body.
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The whole stream as UTF-8; a null stream reads as "". */
    public static String readStream(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it is given.
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The last certificate the server sent: its issuer when it sends its chain. */
    public static InputStream getServerCertificatePem(HttpsURLConnection conn) throws Exception {
        // This needs an established connection; getServerCertificates throws before one exists.
        Certificate[] chain = conn.getServerCertificates();
        return new ByteArrayInputStream(chain[chain.length - 1].getEncoded());
    }

    /** A new "BKS" store read from the stream under password, or an empty one for null. */
    public final void loadTrustStore(InputStream in) throws Exception {
        KeyStore store = KeyStore.getInstance("BKS");
        // A null stream gives an empty store. With a null password the store is loaded without an
        // integrity check.
        store.load(in, password == null ? null : password.toCharArray());
        trustStore = store;
        // The cached context no longer matches the store, so it is cleared.
        sslContext = null;
    }

    /** Adds every X.509 certificate of the stream, PEM or DER. */
    public final void addTrustedCertificate(InputStream in) throws Exception {
        for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
            // The alias is taken from the current size, so an empty store gets ca0, ca1 and so on.
            // The store must already be loaded.
            trustStore.setCertificateEntry("ca" + trustStore.size(), cert);
        }
        sslContext = null;
    }

    /** Adds the "ca" of every credential slot of the response; replace starts from an empty store. */
    public final void loadCertificatesFromJson(JSONObject response, boolean replace) throws Exception {
        if (replace) {
            loadTrustStore(null);
        }
        // Slots c0, c1 and so on are read up to the first missing one; a gap ends the list.
        for (int slot = 0; response.has("c" + slot); slot++) {
            String ca = response.getJSONObject("c" + slot).getString("ca");
            addTrustedCertificate(new ByteArrayInputStream(ca.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
