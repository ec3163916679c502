package com.pelvaro.workspace.helper.common;

import android.util.Log;

/**
 * The workspace helper's ILogger, written to android.util.Log.
 */
public class AndroidLogger implements ILogger {
  @Override
  public void logInfo(String tag, String message) {
    Log.i(tag, String.valueOf(message));
  }

  @Override
  public void logWarning(String tag, String message) {
    Log.w(tag, String.valueOf(message));
  }

  @Override
  public void logError(String tag, String message) {
    Log.e(tag, String.valueOf(message));
  }
}
