package model;

import android.os.SystemClock;

/**
 * Cache entry storing a resolved URL that expires one hour after it was created.
 */
public final class UrlCacheEntry {
    public long expiresAt;   // elapsedRealtime deadline
    public String uri;       // resolved URL

    public UrlCacheEntry(String uri) {
        this.uri = uri;
        this.expiresAt = SystemClock.elapsedRealtime() + 3600000L;
    }

    /** Whether the entry stays valid for at least the given number of minutes. */
    public final boolean isFresh(int bufferMinutes) {
        // With a one-hour lifetime, isFresh(1) is true only up to 59 minutes after creation.
        return (this.expiresAt - (bufferMinutes * 60000)) > SystemClock.elapsedRealtime();
    }
}
