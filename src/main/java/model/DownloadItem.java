package model;

/**
 * Represents a single item in the download queue.
 */
public abstract class DownloadItem {

    public final String expectedMd5;
    public final long expectedSize;
    public final FileName fileName;
    public final int flags;
    /**
     * Holds the computeDirectory result; run() can also set it directly to the directory of a
     * partial download.
     */
    public String directory = null;
    public String url = null;
    public boolean paused = false;
    public int status;
    public int attempts = 1;

    public DownloadItem(String md5, long fileSize, FileName name, int downloadFlags) {
        this.expectedMd5 = md5;
        this.expectedSize = fileSize;
        this.fileName = name;
        this.flags = downloadFlags;
    }

    /**
     * Computes and caches the storage directory for this item.
     */
    public final String resolveDirectory() {
        // computeDirectory runs only once per item unless directory is reset to null.
        if (this.directory == null) {
            this.directory = computeDirectory();
        }
        return this.directory;
    }

    /**
     * Calculates the storage directory for this item. Implemented differently by subclasses.
     */
    public abstract String computeDirectory();

    /**
     * Callback invoked when the download has finished.
     */
    public abstract void onComplete();
}
