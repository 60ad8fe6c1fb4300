package app.download;

import model.FileName;

public final class PendingDownload {
  public final String filePath;
  public final long startOffset;
  public final long totalSize;
  public final FileName request;

  /**
   * The last argument is stored as the file path; the arguments do not follow the field order.
   */
  public PendingDownload(long start, long total, FileName request, String flow) {
    this.startOffset = start;
    this.request = request;
    this.filePath = flow;
    this.totalSize = total;
  }
}
