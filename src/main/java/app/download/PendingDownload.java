package app.download;

import model.FileName;

public final class PendingDownload {
  public final String etag;
  public final long rowId;
  public final long totalSize;
  public final FileName fileName;

  /**
   * The last argument is the expected md5 (etag) and the first the files row id; the arguments do
   * not follow the field order.
   */
  public PendingDownload(long rowId, long totalSize, FileName fileName, String etag) {
    this.rowId = rowId;
    this.fileName = fileName;
    this.etag = etag;
    this.totalSize = totalSize;
  }
}
