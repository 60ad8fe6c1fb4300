package app.token;

import android.media.MediaDrm;

import java.util.UUID;

/**
 * A stable device token: the Widevine DRM unique id, answered synchronously; an error where the
 * device has none.
 */
public final class TokenFetcher {
    public interface Callback {
        void onError(Exception e);
        void onResult(String result);
    }

    /**
     * The callback runs on the calling thread before fetch returns. An exception thrown by
     * onResult is also caught and passed to onError.
     */
    public static void fetch(Callback callback) {
        try (MediaDrm drm = new MediaDrm(new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL))) {
            StringBuilder hex = new StringBuilder();
            for (byte b : drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)) {
                // Two lowercase hex digits per byte, negative bytes included, so 16 bytes give 32
                // characters.
                hex.append(String.format("%02x", b));
            }
            callback.onResult(hex.toString());
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
