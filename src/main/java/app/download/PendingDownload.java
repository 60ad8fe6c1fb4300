package app.download;

import model.FileName;

public final class PendingDownload {
  public final String etag;
  public final long rowId;
  public final long totalSize;
  public final FileName repeatingKey;

  /**
   * The last argument is the expected md5 (etag) and the first the files row id; the arguments do
   * not follow the field order.
   */
  public PendingDownload(long start, long total, FileName request, String flow) {
    this.rowId = start;
    this.repeatingKey = request;
    this.etag = flow;
    this.totalSize = total;
  }
}
