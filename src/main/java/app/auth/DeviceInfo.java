package app.auth;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the device tells the portal about itself: network interfaces, software version, system
 * properties.
 */
public final class DeviceInfo {
    public static JSONArray getInterfaces() throws Exception {
        JSONArray list = new JSONArray();
        // Every interface is listed, including those that are down or have no address.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            JSONObject item = new JSONObject();
            item.put("name", ni.getName());
            byte[] mac = ni.getHardwareAddress();
            // Interfaces such as loopback have no hardware address; they are listed by name only,
            // without "mac".
            if (mac != null && mac.length > 0) {
                StringBuilder hex = new StringBuilder();
                for (byte b : mac) {
                    // Colon-separated, lower-case, two digits per byte; for example bytes 0x0a and
                    // 0xff give "0a:ff".
                    hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                item.put("mac", hex.toString());
            }
            list.put(item);
        }
        return list;
    }

    public static String getSoftware(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A version that cannot be read is reported as "".
            return "";
        }
    }

    public static String getProperty(Context context, String key) {
        try {
            // SystemProperties is a hidden class, reached by reflection; any failure there gives
            // "".
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
