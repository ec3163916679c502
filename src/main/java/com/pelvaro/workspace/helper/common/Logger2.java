/*
 * Logging abstraction with info, warning and error levels, each taking two strings.
 */
package com.pelvaro.workspace.helper.common;

public interface Logger2 {
  void logInfo(String str, String str2);

  void logWarning(String str, String str2);

    void logError(String str, String str2);
}
