package app.cas.events;

/**
 * One file transfer of a session's client drive mapping: the file's name and path, the size the
 * host announced and the bytes transferred so far; the size and the count both start at zero.
 */
public class SessionInfo {
  private long bytesTransferred;
  private String fileName;
  private String filePath;
  private long fileSize;

  public SessionInfo(String fileName, String filePath) {
    this.fileName = fileName;
    this.filePath = filePath;
    this.fileSize = 0;
    this.bytesTransferred = 0;
  }

  public long getBytesTransferred() {
    return this.bytesTransferred;
  }

  public String getFileName() {
    return this.fileName;
  }

  public String getFilePath() {
    return this.filePath;
  }

  public long getFileSize() {
    return this.fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  /**
   * Adds without bounds checking; a negative argument lowers the total and large sums wrap past
   * Long.MAX_VALUE.
   */
  public void addBytesTransferred(long bytes) {
    bytesTransferred += bytes;
  }
}
