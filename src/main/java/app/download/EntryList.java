/*
 * ArrayList of PendingDownload entries whose clone builds a new list of the same entries, in
 * order, without copying the entries themselves.
 */
package app.download;

import java.util.ArrayList;

public final class EntryList extends ArrayList<PendingDownload> {
    public EntryList() {
    }

    public EntryList(int capacity) {
        super(capacity);
    }

    @Override
    public final EntryList clone() {
        int i;
        EntryList entryList = new EntryList(this.size());
        i = 0;
        while(i < this.size()) {
            entryList.add(this.get(i));
            ++i;
        }
        return entryList;
    }
}
