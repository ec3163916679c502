/*
 * Logging callbacks for exceptions and categorized messages, plus an interruptible wait on an
 * event given by category and text.
 */
package com.pelvaro.hdx.client.gui;

public interface SessionLogger {
  void logException(Throwable t, boolean isPermanentMessage);

  void logMessage(String category, String text);

  boolean awaitEvent(String category, String text) throws InterruptedException ;
}
