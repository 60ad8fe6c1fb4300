/*
 * Orders PendingDownload objects by totalSize, largest first; equal sizes compare as 0, and any
 * other argument type fails with ClassCastException.
 */
package app.download;

import java.util.Comparator;

public final class StartDescComparator implements Comparator {
    @Override
    public final int compare(Object object, Object object2) {
        PendingDownload first;
        PendingDownload second;
        long firstSize;
        long secondSize;
        first = (PendingDownload)object;
        second = (PendingDownload)object2;
        firstSize = first.totalSize;
        secondSize = second.totalSize;
        if(firstSize == secondSize) {
            return 0;
        }
        if(firstSize < secondSize) {
            return 1;
        }
        return -1;
    }
}
