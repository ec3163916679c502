package com.pelvaro.client.Receiver.util.autoconfig;

/**
 * The logger that the auto-configuration code is handed (LogcatLogger writes it to the app log).
 */
public interface Logger {
  void d(String tag, String message);

  void i(String tag, String message);

  void w(String tag, String message);

  void w(String tag, String message, Throwable e);

  void e(String tag, String message);

  void e(String tag, String message, Throwable e);
}
