package app.cas.events;

/**
 * Mutable per-session download counters; byte total and timestamp both start at zero.
 */
public class SessionInfo {
  private long totalBytes;
  private String serverName;
  private String sessionGuid;
  private long timestamp;

  public SessionInfo(String serverName, String sessionGuid) {
    this.serverName = serverName;
    this.sessionGuid = sessionGuid;
    this.timestamp = 0;
    this.totalBytes = 0;
  }

  public long getTotalBytes() {
    return this.totalBytes;
  }

  public String getServerName() {
    return this.serverName;
  }

  public String getSessionGuid() {
    return this.sessionGuid;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Adds without bounds checking; a negative argument lowers the total and large sums wrap past
   * Long.MAX_VALUE.
   */
  public void addBytes(long bytes) {
    totalBytes += bytes;
  }
}
