package display;

/**
 * Small logging helpers.
 */
public final class LogUtils {
  public static void logWarning(Object tag, String msg) {
    // The tag argument is ignored and an empty tag is always passed; level 2 is the value this
    // class uses for warnings.
    AppLogger.logInt("", msg, 2);
  }

  /**
   * Returns the tag name for logging purposes. Always an empty string.
   *
   * @param cls The class in which the log will occur.
   * @param msg The message you are logging.
   * @param index The trace element index
   * @return an empty string
   */
  public static String getTag(Class cls, String msg, int index) {
    // Ignores every argument, so callers cannot rely on the tag naming the class.
    return "";
  }

  /** Does nothing. */
  public static void setDebug(boolean isDebugable) {
  }
}
