package app.util;

import java.io.FileOutputStream;
import java.io.IOException;

public final class StreamUtil {
    /** Forces the written bytes to the storage device. */
    public static void sync(FileOutputStream out) throws IOException {
        // Blocks until the file's written data has reached the device.
        out.getFD().sync();
    }
}
