package model;

import com.zenbenor.kvconnect.KvReceiverService;

import java.io.File;
import java.util.ArrayList;

import app.auth.ReceiverHandler;
import app.download.DownloadCache;

/**
 * The download queue: its head is fetched by the one Downloader's thread on the service handler's
 * schedule, with URLs from FileRegistry or a "file" request; nothing starts while offline.
 * Aborting a running download changes Downloader.state.
 */
public final class CacheQueue {
    /**
     * Index 0 is the item being downloaded or next to start. processQueue only ever starts the
     * head.
     */
    public static final ArrayList<DownloadItem> queue = new ArrayList<>();
    public static Downloader downloader = null;

    /** Continues the queue once a "file" request has filled FileRegistry. */
    public static final class TaskCallback implements Runnable {
        @Override
        public final void run() {
            processQueue();
        }
    }

    public static final TaskCallback next = new TaskCallback();

    public static ReceiverHandler handler() {
        // Null once the owning handler is gone; then nothing here schedules or starts anything.
        return DownloadCache.INSTANCE.ownerRef == null ? null : DownloadCache.INSTANCE.ownerRef.get();
    }

    public static void start(int delay) {
        schedule(delay);
    }

    /** Runs the queue after delay seconds. */
    public static void schedule(int delay) {
        ReceiverHandler handler = handler();
        if (handler != null) {
            handler.removeCallbacks(next);
            // The earlier pending run is removed, so repeated calls leave a single run, delay
            // seconds after the last call. 1000L keeps large delays from overflowing int.
            handler.postDelayed(next, delay * 1000L);
        }
    }

    /** The finished head was removed; the next one starts once its thread has ended. */
    public static void advance() {
        ReceiverHandler handler = handler();
        if (handler != null) {
            handler.removeCallbacks(next);
            // A short delay. If the old thread is still alive, processQueue joins it for up to a
            // second.
            handler.postDelayed(next, 10);
        }
    }

    public static void abort() {
        Downloader d = downloader;
        if (d != null) {
            // Bumping state is the only abort signal; the thread is neither interrupted nor joined
            // here.
            d.state++;
        }
    }

    public static void stop() {
        ReceiverHandler handler = handler();
        if (handler != null) {
            handler.removeCallbacks(next);
        }
        // Cancels pending runs and aborts the running download but keeps the queue; reset also
        // empties it.
        abort();
    }

    /** Drops the items with these flags, and aborts the running one if it has them. */
    public static void cancel(int flags) {
        Downloader d = downloader;
        Downloader.DownloadThread running = d == null ? null : d.thread;
        // Flags must match exactly, not as a bit mask: cancel(1) keeps an item with flags 3.
        if (running != null && running.item.flags == flags) {
            abort();
        }
        // Walks backwards so each removal does not shift the indexes still to be visited.
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (queue.get(i).flags == flags) {
                queue.remove(i);
            }
        }
    }

    public static void reset() {
        queue.clear();
        stop();
    }

    public static void processQueue() {
        ReceiverHandler handler = handler();
        if (handler == null || !DownloadCache.INSTANCE.active || queue.isEmpty()) {
            return;
        }
        // A new Downloader is made when the handler has changed, so downloads report to the live
        // handler.
        if (downloader == null || downloader.callbackRef.get() != handler) {
            downloader = new Downloader((KvReceiverService.ServiceCallback) handler) { };
        }
        Downloader.DownloadThread running = downloader.thread;
        if (running != null) {
            // A thread whose item has left the queue has finished and is only clearing its field.
            if (queue.contains(running.item)) {
                return;
            }
            try {
                // Waits at most 1 s. If the thread is still alive, the null check under the lock
                // below keeps a second thread from starting.
                running.join(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        DownloadItem head = queue.get(0);
        UrlCacheEntry entry = FileRegistry.lookup(head.fileName);
        if (entry == null) {
            // Asks in one request for every queued name FileRegistry lacks, not just the head.
            // next then reruns the queue.
            ArrayList<FileName> missing = new ArrayList<>();
            for (DownloadItem item : queue) {
                if (FileRegistry.lookup(item.fileName) == null) {
                    missing.add(item.fileName);
                }
            }
            FileName[] names = missing.toArray(new FileName[0]);
            new FileListTask(handler, FileRegistry.toJson(names), next, names);
            return;
        }
        // The URL is taken from the registry on every run, so a renewed entry is used on the next
        // attempt.
        head.url = entry.uri;
        synchronized (downloader.lock) {
            // Checked under the lock so a Downloader never has two DownloadThreads.
            if (downloader.thread == null) {
                downloader.thread = downloader.new DownloadThread(0, head);
                downloader.thread.start();
            }
        }
    }

    /** The partial ("~") file of a name in a storage root; null is the default root. */
    public static File partialFile(String dir, String name) {
        // The "~" prefix keeps a partial file apart from the finished file of the same name.
        return DownloadCache.getFile(dir, "~" + name);
    }
}
