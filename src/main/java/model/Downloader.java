/*
 * Runs one download per DownloadThread. run() locks the item and asks checkExisting whether a
 * valid copy is already cached; only when the answer is 7 does it stream the URL into a partial
 * file with download() and then check the result. download() resumes with an HTTP Range header and
 * throttles to an optional kbps limit. It stops when Downloader.state changes, when the thread is
 * interrupted or when throughput stays low for two minutes, and it records every read in the
 * SpeedSampler ring that bitsPerMillisecond reads. The integer result goes into item.status and is
 * then reported through the handler.
 */
package model;

import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.auth.DisplayUtil;
import app.auth.ReceiverHandler;
import app.auth.SslHelper;
import app.download.DownloadCache;
import app.util.StreamUtil;

import com.zenbenor.kvconnect.KvReceiverService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** Base class that runs a download thread and tracks the download speed. */
public abstract class Downloader {
    /**
     * Held weakly, so every use checks get() for null: with no handler, https downloads fail with
     * code 1 and no completion is posted.
     */
    public final WeakReference<ReceiverHandler> callbackRef;
    public DownloadThread thread = null;
    /**
     * Guards thread; run() clears thread inside this monitor when it finishes.
     */
    public final Object lock = new Object();
    /**
     * Compared against the snapshot passed to download(); changing it from another thread makes a
     * running download stop with code 2 at its next read.
     */
    public volatile int state = 0;
    public int total = 0;
    public final SpeedSampler speed = new SpeedSampler();

    public Downloader(KvReceiverService.ServiceCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    /** Ring buffer of recent read sizes and the times they were read. */
    public static final class SpeedSampler {
        private static final int SAMPLE_COUNT = 30;
        public final int[] bytes = new int[SAMPLE_COUNT];
        public final long[] times = new long[SAMPLE_COUNT];
        /**
         * Index of the next slot to overwrite; the newest sample sits at head - 1, wrapping to
         * slot 29.
         */
        public int head = 0;

        /** Bits per millisecond over the samples of the last minute, or 0 if there are none. */
        public final synchronized long bitsPerMillisecond() {
            int start = this.head;
            int idx = start - 1;
            if (idx < 0) idx = SAMPLE_COUNT - 1;
            // Slots never written hold time 0, which is below the threshold once the clock has
            // passed one minute, so they end the walk.
            long threshold = SystemClock.elapsedRealtime() - 60000L;
            long total = 0L;
            long endTime = 0L;

            // Walk backwards from the newest sample until one is older than a minute
            while (true) {
                long time = this.times[idx];
                if (time < threshold) {
                    break;
                }
                total += this.bytes[idx];
                // Reaching head again means all 30 slots were counted, so the walk stops even if
                // every sample is recent.
                if (idx == start) {
                    endTime = time;
                    break;
                }
                --idx;
                if (idx < 0) idx = SAMPLE_COUNT - 1;
                // endTime follows the time of the oldest sample counted so far.
                endTime = time;
            }
            // Zero here means not even the newest sample fell within the last minute.
            if (endTime == 0L) {
                return 0L;
            }
            // The divisor is now minus the oldest counted sample time, at least 1 ms; e.g. 6000
            // bytes over 3000 ms gives 6000*8/3000 = 16.
            return total * 8L / Math.max(1L, threshold + 60000L - endTime);
        }
    }

    public final class DownloadThread extends Thread {
        public final DownloadItem item;
        public final int speedLimit;
        /**
         * Bytes in the partial file so far: the resumed length plus every byte read, reset to 0
         * when the server ignores the range.
         */
        public volatile long resumeOffset = 0L;

        /**
         * Returns 0 when a verified file is in place, 7000 when a cached file failed verification
         * and was deleted, and 7 when no complete file exists and a download is needed. A file
         * passes only if its length equals expectedSize and its MD5 matches a non-empty
         * expectedMd5, ignoring case; an empty expected MD5 or a hashing error counts as a
         * failure.
         */
        public static int checkExisting(DownloadItem item) {
            // Check if the file exists, of correct size and md5
            String filename = item.fileName.fileName();
            // directory of a completed file, if any
            String directory = (DownloadCache.findDirectory(filename));
            String tempDir = (DownloadCache.findDirectory("~" + filename));
            String expected = item.expectedMd5;
            long expLen = item.expectedSize;
            if (directory != null) {
                // A finished copy makes any leftover partial file obsolete, so the partial is
                // removed before the finished one is checked.
                if (tempDir != null) {
                    CacheQueue.partialFile(tempDir, filename).delete();
                }
                File file = DownloadCache.getFile(directory, filename);
                boolean validator;
                if (file.exists() && expLen == file.length()) {
                    if (!TextUtils.isEmpty(expected)) {
                        try {
                            String md5 = DisplayUtil.md5(file);
                            if (md5 != null) {
                                validator = md5.equalsIgnoreCase(expected);
                            } else {
                                validator = false;
                            }
                        } catch (Exception ex) {
                            validator = false;
                        }
                    } else {
                        validator = false;
                    }
                } else {
                    validator = false;
                }
                if (validator) {
                    return 0;
                }

                file.delete();
                return 7000;
            } else {
                // else a partial file can exist in the temp directory
                if (tempDir != null) {
                    File tempFile = CacheQueue.partialFile(tempDir, filename);
                    // A shorter partial file is kept and 7 is returned so download() can resume
                    // it; only a file of at least the expected size is verified.
                    if (tempFile.length() >= expLen) {
                        File file = tempFile;
                        boolean validator;
                        if (tempFile.exists() && expLen == tempFile.length()) {
                            if (!TextUtils.isEmpty(expected)) {
                                try {
                                    String md5 = DisplayUtil.md5(file);
                                    if (md5 != null) {
                                        validator = md5.equalsIgnoreCase(expected);
                                    } else {
                                        validator = false;
                                    }
                                } catch (Exception ex) {
                                    validator = false;
                                }
                            } else {
                                validator = false;
                            }
                        } else {
                            validator = false;
                        }
                        if (validator) {
                            // move to main directory
                            tempFile.renameTo(DownloadCache.getFile(item.resolveDirectory(), filename));
                            return 0;
                        }
                        // delete corrupt temp file
                        tempFile.delete();
                        return 7000;
                    }
                    return 7;
                }
            }
            return 7;
        }

        /**
         * Returns 0 when the body was fully read and flushed and 1 when an https connection has no
         * SSL context. Returns 2 when state changed or the thread was interrupted, 3 after more
         * than two minutes below the throughput threshold, and 4 for an empty URL or a
         * FileNotFoundException while opening the stream. Returns 5 when a write failed, after
         * deleting the partial file. Other exceptions are rethrown after the streams and the
         * connection are closed.
         */
        public final int download(String url, String tempDirectory, FileName fileName, int speedLimitKbps, int stateSnapshot) throws IOException {
            String name = fileName.fileName();
            DownloadCache.joinPath(tempDirectory, name);
            this.resumeOffset = 0L;
            if (url.isEmpty()) {
                return 4;
            }

            int bytesRead = 0;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            URLConnection connection = null;

            int exitCode;
            try {
                connection = new URL(url).openConnection();

                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (URLUtil.isHttpsUrl(url)) {
                    SSLContext sslContext;
                    ReceiverHandler serviceCallback = Downloader.this.callbackRef.get();
                    if (serviceCallback != null) {
                        // the SSL context is created once and kept by the helper
                        SslHelper sslHelper = serviceCallback.core.sslHelper;
                        sslContext = sslHelper.sslContext;
                        if (sslContext == null) {
                            try {
                                sslContext = sslHelper.createSslContext(false);
                                sslHelper.sslContext = sslContext;
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        sslContext = null;
                    }
                    // Without a context, or when the connection is not https, the download is
                    // refused with code 1 before any request is made.
                    if (sslContext == null || !(connection instanceof HttpsURLConnection)) {
                        try {
                            ((HttpURLConnection) connection).disconnect();
                        } catch (Exception ignored) {
                        }
                        return 1;
                    }
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                }

                File tempFile = CacheQueue.partialFile(tempDirectory, fileName.fileName());
                long resume = 0L;
                if (tempFile.exists()) {
                    resume = tempFile.length();
                    // Resume from the current temp-file length; the file is then opened in append
                    // mode if the server sends just the rest (206).
                    connection.setRequestProperty("Range", "bytes=" + resume + "-");
                }

                this.resumeOffset = resume;
                int flushSize = 4194304;
                if (speedLimitKbps != 0) {
                    // Sized to ten seconds of data at the limit: 800 kbps gives 800*1024/8*10 =
                    // 1,024,000 bytes, and the next check caps it at 4 MiB.
                    flushSize = speedLimitKbps * 1024 / 8 * 10;
                }
                if (flushSize > 4194304) {
                    flushSize = 4194304;
                }

                try {
                    inputStream = new BufferedInputStream(connection.getInputStream(), 8192);
                } catch (FileNotFoundException ignored) {
                    try {
                        ((HttpURLConnection) connection).disconnect();
                    } catch (Exception ignored2) {
                    }
                    return 4;
                }

                // A server that ignores Range answers 200 with the whole file, which then replaces
                // the partial one.
                if (resume > 0 && ((HttpURLConnection) connection).getResponseCode() != 206) {
                    resume = 0;
                    this.resumeOffset = 0;
                }
                // Appends only when a 206 reply continues the existing file; otherwise the file is
                // truncated and rewritten from byte 0.
                fileOutputStream = new FileOutputStream(tempFile, resume > 0);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream, flushSize);

                byte[] buffer = new byte[8192];
                long loopStartTime = SystemClock.elapsedRealtime();
                int loopFlushTime = 500;
                // Limits up to 2003 kbps use limit/4, e.g. 800 kbps gives 200; unlimited or faster
                // downloads keep 500.
                if (speedLimitKbps != 0 && speedLimitKbps / 4 <= 500) loopFlushTime = speedLimitKbps / 4;

                // With 500 this makes threshold 500*500*1024/8/1000 = 32,000 bytes; with 200 it is
                // 12,800 bytes.
                long expire = 500L * (loopFlushTime * 1024L);
                long preTime = loopStartTime;
                long count = 0L;
                // minimum number of bytes expected per check interval
                long threshold = expire / 8L / 1000L;

                while (true) {
                    bytesRead = inputStream.read(buffer);
                    if (bytesRead == -1) {
                        exitCode = 1;
                        break;
                    }

                    int currentState = Downloader.this.state;
                    // Any change of Downloader.state since run() took its snapshot stops the loop
                    // with code 2, and the partial file stays for a later resume.
                    if (currentState != stateSnapshot) {
                        exitCode = 2;
                        break;
                    }

                    count += bytesRead;
                    this.resumeOffset += bytesRead;

                    // Record download speed
                    SpeedSampler sampler = Downloader.this.speed;
                    synchronized (sampler) {
                        int index = sampler.head;
                        sampler.bytes[index] = bytesRead;
                        sampler.times[index] = SystemClock.elapsedRealtime();
                        ++index;
                        // Writes into the same 30-slot ring that bitsPerMillisecond reads, under
                        // its monitor.
                        if (index >= SpeedSampler.SAMPLE_COUNT) index = 0;
                        sampler.head = index;
                    }

                    try {
                        bufferedOutputStream.write(buffer, 0, bytesRead);
                    } catch (IOException ex) {
                        try {
                            bufferedOutputStream.close();
                        } catch (Exception ignored) {
                        }
                        // Set to null so the cleanup below skips this stream; the partial file is
                        // deleted, so the next attempt starts from zero.
                        bufferedOutputStream = null;
                        tempFile.delete();
                        exitCode = 5;
                        break;
                    }

                    // Control download speed by sleeping until the limit is met
                    long loopNowTime = SystemClock.elapsedRealtime();
                    long sleepTime;
                    if (speedLimitKbps != 0) {
                        // The time the counted bytes should take at the limit, minus the time
                        // already spent. For example, 102,400 bytes at 800 kbps should take
                        // 102400*8000/1024/800 = 1000 ms, so after 400 ms the thread sleeps 600
                        // ms.
                        sleepTime = count * 1000L * 8L / 1024L / speedLimitKbps + loopStartTime - loopNowTime;
                    } else {
                        sleepTime = 0L;
                    }

                    if (sleepTime > 0L) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException ex) {
                            exitCode = 2;
                            break;
                        }

                        loopNowTime = SystemClock.elapsedRealtime();
                    } else if (Thread.currentThread().isInterrupted()) {
                        exitCode = 2;
                        break;
                    }

                    // Throughput is judged only once a window is at least 500 ms long; count and
                    // loopStartTime reset at each judgement, so throttling also works per window.
                    if (loopNowTime - loopStartTime < 500L) {
                        continue;
                    }
                    // A window that reached the threshold refreshes preTime, the time of the last
                    // good window.
                    if (count >= threshold) {
                        preTime = loopNowTime;
                        count = 0L;
                        loopStartTime = loopNowTime;
                        continue;
                    }
                    // A slow window is tolerated while the last good one is at most two minutes
                    // old.
                    if (loopNowTime - preTime <= 120000L) {
                        count = 0L;
                        loopStartTime = loopNowTime;
                        continue;
                    }
                    // too slow for more than two minutes
                    exitCode = 3;
                    break;
                }

                // Only a normal end of stream reaches code 0, and the buffer is flushed here so
                // the file is complete before run() checks it.
                if (bytesRead == -1) {
                    bufferedOutputStream.flush();
                    exitCode = 0;
                }
            } catch (Throwable ex) {
                try {
                    if (bufferedOutputStream != null) {
                        // On error the remaining buffer is still flushed and synced, so the
                        // partial file keeps every byte read and a later Range request resumes
                        // from its length.
                        if (bytesRead != -1) bufferedOutputStream.flush();
                        StreamUtil.sync(fileOutputStream);
                        bufferedOutputStream.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException closeEx) {
                }

                if (connection != null) {
                    try {
                        ((HttpURLConnection) connection).disconnect();
                    } catch (Exception ignored) {
                    }
                }
                // The exception propagates to run(), which turns it into status 1.
                throw ex;
            }

            try {
                if (bufferedOutputStream != null) {
                    if (bytesRead != -1) bufferedOutputStream.flush();
                    StreamUtil.sync(fileOutputStream);
                    bufferedOutputStream.close();
                }

                inputStream.close();
            } catch (IOException ex) {
            }

            try {
                ((HttpURLConnection) connection).disconnect();
            } catch (Exception ex) {
            }

            return exitCode;
        }

        // initiate download based on data saved in the item
        @Override
        public final void run() {
            int status;
            // The item's monitor is held for the whole check, download and re-check, so other code
            // locking the same item waits until status is written.
            synchronized (this.item) {
                try {
                    status = checkExisting(this.item);
                    if (status == 7) {
                        // Try to find partial download
                        String existing = DownloadCache.findDirectory("~" + this.item.fileName.fileName());
                        if (existing == null) {
                            existing = this.item.resolveDirectory();
                        } else {
                            // Setting directory to the partial's directory makes resolveDirectory,
                            // used when checkExisting moves a validated file, return that
                            // directory instead of computing a new one.
                            this.item.directory = existing;
                        }

                        DownloadItem item1 = this.item;
                        status = download(item1.url, existing, item1.fileName, speedLimit, Downloader.this.state);
                        if (status == 0) {
                            // A finished transfer is verified like an existing file, so a size or
                            // MD5 mismatch turns it into 7000 and deletes it.
                            status = checkExisting(this.item);
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions, including those rethrown by download(), become status 1.
                    status = 1;
                }

                item.status = status;
            }

            // Run the callback method and set the download thread to null once done
            ReceiverHandler receiverHandler = Downloader.this.callbackRef.get();
            if (receiverHandler != null) {
                // A stopped download (code 2) does not report completion; the handler runs
                // processQueue 10 ms later instead.
                if (status == 2) {
                    receiverHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            CacheQueue.processQueue();
                        }
                    }, 10L);
                } else {
                    receiverHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            DownloadThread.this.item.onComplete();
                        }
                    });
                }
            }

            // Cleared last, after the result is posted, so thread stays non-null until run() has
            // finished.
            synchronized (Downloader.this.lock) {
                Downloader.this.thread = null;
            }
        }

        public DownloadThread(int speedLimit, DownloadItem item) {
            super("");
            this.item = item;
            this.speedLimit = speedLimit;
        }
    }
}
