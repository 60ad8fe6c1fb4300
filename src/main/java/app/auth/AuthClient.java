package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.amqp.ServiceListener;
import app.schedule.ScheduleRefresher;
import app.token.StoreUtils;
import app.token.TokenFetcher;

import com.zenbenor.receiver.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {
    public final Context context;
    public final SyncPreferences server;
    public final SslHelper httpHelper;
    public boolean blocked;
    public boolean connected;
    public JSONObject deviceInfo;
    public JSONArray hwids;
    public JSONObject authRequest;
    public AuthListener listener;

    public interface AuthListener {
    }

    public AuthClient(Context context, SslHelper httpHelper, SyncPreferences server) {
        this.blocked = false;
        this.connected = false;
        this.authRequest = null;
        this.hwids = null;
        this.listener = null;
        this.httpHelper = httpHelper;
        this.context = context;
        this.server = server;
        String interfacesKey = StoreUtils.decodeString("");
        String ignoredMac = StoreUtils.decodeString("");
        try {
            JSONObject info = new JSONObject();
            info.put("id", "");
            JSONArray interfaces = DeviceInfo.getInterfaces();
            info.put(interfacesKey, interfaces);
            boolean hasMac = false;
            for (int i = 0; i < interfaces.length(); i++) {
                String mac = interfaces.getJSONObject(i).optString("mac", null);
                if (mac != null && !mac.equals(ignoredMac)) {
                    hasMac = true;
                }
            }
            Context ctx = this.context;
            // Without a usable MAC address the device is identified by a fetched token or by the stored ids.
            if (!hasMac) {
                String tokenResult = null;
                String[] results = new String[]{ tokenResult };
                TokenFetcher.fetch(new StringResultCallback(results));
                tokenResult = results[0];
                if (tokenResult == null) {
                    JSONArray ids = this.hwids;
                    if (ids == null) {
                        StoreUtils.decodeString("");
                        StoreUtils.decodeString("");
                        StoreUtils.decodeString("");
                        ids = StoreUtils.readIds(ctx);
                        if (ids == null) {
                            ids = new JSONArray();
                        }
                        this.hwids = ids;
                    }
                    if (this.hwids.length() == 3) {
                        info.put("h", this.hwids);
                    }
                } else {
                    info.put("h", tokenResult);
                }
            }
            info.put("model", Build.MODEL);
            info.put("software", DeviceInfo.getSoftware(ctx));
            if (Build.VERSION.SDK_INT >= 30) {
                info.put("anid", android.provider.Settings.Secure.getString(ctx.getContentResolver(), "android_id"));
            }
            JSONArray d = new JSONArray();
            String keyPrefix = StoreUtils.decodeString("");
            String[] keySuffixes = new String[] { "ZGV2aWNl", "bWFudWZhY3R1cmVy", "Ym9hcmQ=" };
            for (String keySuffix : keySuffixes) {
                d.put(DeviceInfo.getProperty(ctx, keyPrefix.concat(StoreUtils.decodeString(keySuffix))));
            }
            info.put("d", d);
            addSerial(info);
            this.deviceInfo = info;
        } catch (Exception e) {
        }
    }

    public final void addSerial(JSONObject info) throws JSONException {
        String serial = null;
        SharedPreferences prefs = this.context.getSharedPreferences("n", Context.MODE_PRIVATE);
        String existingHex = prefs.getString("sr", null);
        if (existingHex != null) {
            try {
                Base64.decode(existingHex, Base64.DEFAULT);
                serial = existingHex;
            } catch (Exception e) {
                serial = null;
            }
        }
        if (serial == null && ScheduleRefresher.canRunCommands()) {
            try {
                StringBuilder output = new StringBuilder();
                if (ScheduleRefresher.runCommand("cat /system/serial.data", 1, true, output)) {
                    String fileHex = output.toString().replace("\n", "");
                    String validatedHex = null;
                    if (fileHex != null) {
                        try {
                            Base64.decode(fileHex, Base64.DEFAULT);
                            validatedHex = fileHex;
                        } catch (Exception e) {
                            validatedHex = null;
                        }
                    }
                    if (validatedHex != null) {
                        prefs.edit().putString("sr", validatedHex).commit();
                        serial = validatedHex;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (serial != null) {
            info.put("sr", serial);
        }
    }

    public final boolean authenticate() {
        Context ctx = this.context;
        if (this.blocked) {
            return false;
        }
        SyncPreferences sp = this.server;
        HttpsURLConnection conn = null;
        int errCode = -1;
        try {
            try {
                URL url = new URL("https://" + sp.uri + "/auth/all");
                conn = this.httpHelper.openClientConnection(url);
                JSONObject req = this.authRequest;
                if (req == null) {
                    this.deviceInfo.toString();
                    req = this.deviceInfo;
                }
                SslHelper.sendJsonPut(conn, req);
                conn.connect();
                int code = conn.getResponseCode();
                if (code != 200) {
                    if (code != 403) {
                        if (code != 404) {
                            if (code == 500) {
                                logMessage(SslHelper.readStream(conn.getErrorStream()));
                            } else if (code == 523) {
                                logMessage(ctx.getString(R.string.log_errNoSuchDevice));
                                this.authRequest = null;
                            } else {
                                logMessage(ctx.getString(R.string.log_errUnknown) + code + " " + SslHelper.readStream(conn.getErrorStream()));
                            }
                        } else {
                            logMessage(ctx.getString(R.string.log_errNotFound) + " https://" + sp.uri);
                        }
                    } else {
                        logResId(R.string.log_noRights);
                    }
                } else {
                    String responseBody = SslHelper.readStream(conn.getInputStream());
                    try {
                        JSONObject response = new JSONObject(responseBody);
                        // "id" together with "state" means the request is still waiting for approval
                        if (response.has("id") && response.has("state")) {
                            if (response.has("h")) {
                                Object hwidObj = response.get("h");
                                if (hwidObj instanceof JSONArray) {
                                    StoreUtils.decodeString("");
                                    StoreUtils.decodeString("");
                                    StoreUtils.decodeString("");
                                    if (!StoreUtils.writeIds(ctx, (JSONArray) hwidObj)) {
                                        logResId(R.string.log_hwidError);
                                        this.blocked = true;
                                        conn.disconnect();
                                        return false;
                                    }
                                    this.hwids = (JSONArray) hwidObj;
                                }
                                response.remove("h");
                            }
                            errCode = response.getInt("state");
                            try {
                                response.remove("state");
                                addSerial(response);
                                this.authRequest = response;
                                logResId(R.string.log_waitAuth);
                            } catch (Throwable ignored) {
                            }
                        } else {
                            ProfileStore.deleteFrom(ctx, 1);
                            saveSerial(response);
                            if (!saveCredentials(response, 0)) {
                                errCode = -1;
                            } else {
                                saveCredentials(response, 1);
                                ScheduleRefresher.refresh();
                                logResId(R.string.log_authenticated);
                                AuthListener listener = this.listener;
                                if (listener != null) {
                                    Handler handler = ((ServiceListener) listener).controller.handler;
                                    handler.sendMessageDelayed(handler.obtainMessage(25), 200L);
                                }
                                conn.disconnect();
                                return true;
                            }
                        }
                    } catch (Throwable t) {
                        errCode = -1;
                    }
                    ScheduleRefresher.refresh();
                }
            } catch (Exception e) {
                logMessage(ctx.getString(R.string.log_connectFailed) + sp.uri);
                this.connected = false;
            }
        } catch (Throwable t2) {
            if (conn != null) {
                conn.disconnect();
            }
            if (errCode == 4) {
                logResId(R.string.log_blocked);
                throw sneakyThrow(new InterruptedException("Blocked"));
            }
            if (errCode > 0) {
                logResId(R.string.log_userAuthDisabled);
            }
            throw sneakyThrow(t2);
        }
        if (conn != null) {
            conn.disconnect();
        }
        if (errCode == 4) {
            logResId(R.string.log_blocked);
            throw sneakyThrow(new InterruptedException("Blocked"));
        }
        if (errCode > 0) {
            logResId(R.string.log_userAuthDisabled);
        }
        return false;
    }

    public final boolean provisionCertificate() {
        SyncPreferences sp = this.server;
        HttpsURLConnection conn = null;
        try {
            try {
                URL url = new URL("https://" + sp.uri + "/auth/1");
                conn = this.httpHelper.openClientConnection(url);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.connect();
                int code = conn.getResponseCode();
                if (code != 404) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    return false;
                }
                this.httpHelper.loadTrustStore(null);
                this.httpHelper.addTrustedCertificate(SslHelper.getServerCertificatePem(conn));
                conn.disconnect();
                return true;
            } catch (Exception e) {
                logMessage(this.context.getString(R.string.log_connectFailed) + sp.uri);
                if (conn != null) {
                    conn.disconnect();
                }
                return false;
            }
        } catch (Throwable t) {
            if (conn != null) {
                conn.disconnect();
            }
            throw t;
        }
    }

    public final boolean saveCredentials(JSONObject response, int index) {
        Context ctx = this.context;
        if (!response.has("c" + index)) {
            return false;
        }
        File bksFile = null;
        File p12Temp = null;
        try {
            JSONObject cred = response.getJSONObject("c" + index);
            if (!cred.has("p12") || !cred.has("ca") || !cred.has("dev") || !cred.has("srv") || !cred.has("qname") || !cred.has("toex")) {
                logResId(R.string.log_invalidResponse);
                return false;
            }
            int slot = ProfileStore.countSlots(ctx);
            File bksTarget = ProfileStore.certFile(ctx, slot, true);
            bksFile = bksTarget;
            File p12Target = ProfileStore.certFile(ctx, slot, false);
            p12Temp = p12Target;
            bksFile.delete();
            p12Temp.delete();

            String password = cred.getString("dev");
            ProfileStore profile = new ProfileStore(ctx);
            profile.device = password;
            profile.mqServer = cred.getString("srv");
            profile.qname = cred.getString("qname");
            profile.toex = cred.getString("toex");
            profile.fromex = cred.getString("fromex");
            profile.qrepex = cred.getString("qrepex");
            profile.rpcex = cred.getString("rpcex");
            profile.saveSlot(slot);

            String p12Base64 = cred.getString("p12");
            byte[] p12Bytes = Base64.decode(p12Base64, Base64.DEFAULT);

            SslHelper ssl = this.httpHelper;
            ssl.password = password;
            ssl.keyPassword = password;
            ssl.loadTrustStore(null);
            InputStream caStream = new ByteArrayInputStream(cred.getString("ca").getBytes(StandardCharsets.UTF_8));
            ssl.addTrustedCertificate(caStream);
            try {
                ssl.loadCertificatesFromJson(response, false);
            } catch (Exception ignored) {
            }

            FileOutputStream bksOut = new FileOutputStream(bksTarget);
            try {
                ssl.trustStore.store(bksOut, ssl.password.toCharArray());
            } finally {
                bksOut.close();
            }

            ScheduleRefresher.refresh();
            FileOutputStream p12Out = new FileOutputStream(p12Target);
            p12Out.write(p12Bytes);
            p12Out.close();
            return true;
        } catch (FileNotFoundException e) {
            if (bksFile != null) {
                bksFile.delete();
            }
            if (p12Temp != null) {
                p12Temp.delete();
            }
            logResId(R.string.log_noStorageAccess);
            return false;
        } catch (Exception e2) {
            if (bksFile != null) {
                bksFile.delete();
            }
            if (p12Temp != null) {
                p12Temp.delete();
            }
            logResId(R.string.log_invalidResponse);
            return false;
        }
    }

    public final void saveSerial(JSONObject response) {
        Context ctx = this.context;
        if (!response.has("sr")) {
            return;
        }
        try {
            String serial = response.getString("sr");
            ctx.getSharedPreferences("n", Context.MODE_PRIVATE).edit().putString("sr", serial).commit();
            ScheduleRefresher.writeFile(ctx, "serial.data", serial);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            if (response.has("d")) {
                editor.putString("d", response.getJSONArray("d").toString());
            } else {
                editor.remove("d");
            }
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    // Logging is left to subclasses; the base version must not be called.
    public void logResId(int resId) {
        throw null;
    }

    // Logging is left to subclasses; the base version must not be called.
    public void logMessage(String message) {
        throw null;
    }

    // Throws any throwable without declaring it, as the public methods declare no checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
