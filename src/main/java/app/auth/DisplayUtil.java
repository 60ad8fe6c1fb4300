package app.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class DisplayUtil {
    /** The file's md5 as lower-case hex. */
    public static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            // The file is read in 8 KiB chunks, so large files are never held in memory whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two digits per byte, so the 16-byte digest always gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
