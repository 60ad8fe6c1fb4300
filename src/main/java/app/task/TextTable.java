package app.task;

/**
 * Holds only a column count, fixed at construction.
 */
public final class TextTable {
    public final int columns;

    public TextTable(int columns) {
        this.columns = columns;
    }
}
