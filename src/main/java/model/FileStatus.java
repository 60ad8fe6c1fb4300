package model;

/**
 * A schedule's file state: 2 downloading, 3 ready, 4 to 6 a file failed, 5 rows missing.
 */
public final class FileStatus {
    public String file = null;
    /**
     * A new status reads as ready (3) until something sets it otherwise.
     */
    public int state = 3;
}
