/*
 * Implements the autoconfig Logger by forwarding to AppLog: info, warning and error calls are
 * written, and debug calls are dropped. The variants that take a Throwable add only its message to
 * the text, with no separator, and do not pass the stack trace on.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.util.Log;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;

public class LogcatLogger implements Logger {

  @Override
  public void d(String tag, String message) {
    // Debug messages are not logged
  }

  @Override
  public void e(String tag, String message, Throwable e) {
    AppLog.println(tag, message + e.getMessage(), Log.ERROR);
  }

  @Override
  public void i(String tag, String message) {
    AppLog.info(tag, message);
  }

  @Override
  public void w(String tag, String message) {
    AppLog.warn(tag, message);
  }

  @Override
  public void e(String tag, String message) {
    AppLog.error(tag, message);
  }

  @Override
  public void w(String tag, String message, Throwable e) {
    w(tag, message + e.getMessage());
  }
}
