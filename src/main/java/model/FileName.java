package model;

/**
 * Represents a file name with an optional group prefix.
 * The full file name format is "prefix_name", followed by the extension if one is set.
 * Used as a HashMap key; equality ignores the extension.
 */
public final class FileName {
    /** The filename without the group prefix */
    public final String name;

    /** The group prefix, or null if no prefix */
    public String prefix = null;

    /** The file extension (e.g., ".apk"), or null for no extension */
    public String extension = null;

    /**
     * Constructs a FileName from a combined "prefix_name" string.
     * Extracts the prefix if the string splits into exactly two parts at underscores.
     */
    public FileName(String fullName) {
        // Only a name with exactly one underscore is split; "a_b_c" keeps the whole string as name
        // with no prefix.
        String[] parts = fullName.split("_");
        if (parts.length == 2) {
            this.name = parts[1];
            this.prefix = parts[0];
        } else {
            this.name = fullName;
        }
    }

    /** Constructs a FileName with an explicit name and prefix */
    public FileName(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    /** Constructs a FileName with the given name and the .apk extension */
    public FileName(String name, int extensionType) {
        // extensionType is not used; the extension is always ".apk".
        this.name = name;
        this.prefix = null;
        this.extension = ".apk";
    }

    /** Returns the full "prefix_name" string, or just the name if no prefix */
    public String fullName() {
        String result = name;
        if (prefix != null) {
            result = prefix + "_" + result;
        }
        return result;
    }

    /** Returns the file name with prefix and extension appended */
    public String fileName() {
        String result = name;
        if (prefix != null) {
            result = prefix + "_" + result;
        }
        if (extension != null) {
            result += extension;
        }
        return result;
    }

    /** Returns the name including prefix, unless the prefix equals the given one */
    public String nameExcluding(String excludePrefix) {
        String result = name;
        // The prefix is dropped only when it equals excludePrefix; a null prefix is never added.
        if (prefix != null && !prefix.equals(excludePrefix)) {
            result = prefix + "_" + result;
        }
        return result;
    }

    /** Compares by name and prefix, ignoring extension */
    @Override
    public boolean equals(Object other) {
        // Casts without a type check, so comparing with null or another type throws instead of
        // returning false.
        FileName fileName = (FileName) other;
        return this.name.equals(fileName.name) &&
                ((this.prefix == null) ? (fileName.prefix == null) : this.prefix.equals(fileName.prefix));
    }

    /** Hash code consistent with equals() — based on prefix and name */
    @Override
    public int hashCode() {
        int hashCode;
        if (this.prefix == null) {
            hashCode = this.name.hashCode();
        } else {
            // Concatenation means prefix "ab"/name "c" and "a"/"bc" share a hash; equals still
            // separates them.
            hashCode = (this.prefix + this.name).hashCode();
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return fullName();
    }
}
