package com.pelvaro.workspace.helper.common;

/**
 * Each method takes two strings and returns nothing.
 */
public interface ILogger {
  void logInfo(String tag, String message);

  void logWarning(String tag, String message);

    void logError(String tag, String message);
}
