/*
 * Holds the provider's base content URI and the schedules URI, which is built by appending a
 * "schedules" path segment to it.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class KvContract {
  public static final Uri baseUri = Uri.parse("content://com.zenbenor.content");

  public static final class Schedules implements BaseColumns {
    public static final Uri schedulesUri = Uri.withAppendedPath(KvContract.baseUri, "schedules");
  }
}
