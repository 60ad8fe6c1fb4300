package font;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility class for Font files.
 */
public final class FontFileUtil {
  private static final String TAG = "TypefaceCompatUtil";

  /**
   * Copies the given input stream to a new file.
   *
   * @param file target file
   * @param is source input stream
   * @return True if the copy succeeded.
   */
  public static boolean copyToFile(File file, InputStream is) {
    // Writing the cache file on the calling thread is allowed for the copy only, and the caller's
    // policy comes back in finally even when the copy fails.
    StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
    FileOutputStream fos = null;
    try {
      // False truncates, so an existing file is overwritten rather than appended to.
      fos = new FileOutputStream(file, false);
      byte[] buffer = new byte[1024];
      int readLen;
      // Copies in 1024-byte chunks until read returns -1; a partial chunk writes only readLen
      // bytes.
      while ((readLen = is.read(buffer)) != -1) {
        fos.write(buffer, 0, readLen);
      }
      return true;
    } catch (IOException e) {
      Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
      return false;
    } finally {
      closeQuietly(fos);
      StrictMode.setThreadPolicy(oldPolicy);
    }
  }

  /**
   * Closes a {@link Closeable}, ignoring any checked exceptions.
   *
   * @param closeable The closeable to close
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException e) {
      // ignore
    }
  }

  /**
   * Tries to create a new file with a unique name in the cache directory.
   *
   * @param context context whose cache directory is used
   * @return the created file, or null if no file could be created.
   */
  public static File createTempFile(Context context) {
    // The name holds process and thread ids, so two threads never race for the same names; the
    // leading dot hides the file.
    String prefix = ".font" + android.os.Process.myPid() + "-"
        + android.os.Process.myTid() + "-";
    // Tries up to 100 suffixes, 0 to 99; createNewFile fails on an existing name, so the first
    // free one wins.
    for (int i = 0; i < 100; ++i) {
      File file = new File(context.getCacheDir(), prefix + i);
      try {
        if (file.createNewFile()) {
          return file;
        }
      } catch (IOException e) {
        // try the next name
      }
    }
    // All 100 names were taken or failed to create.
    return null;
  }

  /**
   * Maps the content of the given URI into memory as a read-only buffer. The mapped buffer
   * stays valid after the file descriptor is closed.
   *
   * @return the mapped buffer, or null if the content could not be opened, mapped or closed
   */
  public static MappedByteBuffer mapFileUri(Context context, final Uri fileUri) {
    // Opens a file descriptor pointing the given URI.
    try (ParcelFileDescriptor fileDescriptor = context.getContentResolver()
        .openFileDescriptor(fileUri, "r", null)) {
      // The resolver may give no descriptor for the URI; that is reported as null, like a failed
      // open.
      if (fileDescriptor == null) {
        return null;
      }
      // Retrieving the input stream from the file descriptor.
      try (FileInputStream inputStream =
                   new FileInputStream(fileDescriptor.getFileDescriptor())) {
        // Retrieving the channel from the input stream
        FileChannel channel = inputStream.getChannel();
        // Retrieving the file size.
        long size = channel.size();
        // Maps a content of file into memory.
        return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
      }
    } catch (IOException e) {
      // A failure to open, map or close gives null rather than an exception.
      return null;
    }
  }
}
