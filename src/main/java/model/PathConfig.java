package model;

/**
 * The storage roots of the media cache, the default one first; the service fills them at start.
 */
public final class PathConfig {
    public static final PathConfig INSTANCE = new PathConfig();
    /**
     * Empty until the service fills it, so index 0 must not be read before the service starts.
     */
    public String[] storageRoots = new String[0];
}
