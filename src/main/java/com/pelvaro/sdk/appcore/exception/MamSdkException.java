package com.pelvaro.sdk.appcore.exception;

/**
 * A base exception wrapper for MDX SDK
 *
 */

public class MamSdkException extends RuntimeException {

  /**
   * Constructor an exception with just a message
   *
   * @param message A brief description regarding the exception.
   */
  public MamSdkException(final String message) {
    // With a message alone, a fresh Throwable becomes the cause, so the stack of the construction
    // site is kept.
    super(message, new Throwable());
  }

  /**
   * Constructor an exception with a message and a Throwable object
   *
   * @param message   A brief description regarding the exception.
   * @param throwable The Throwable to be wrapped as MamSdkException
   */
  public MamSdkException(final String message, final Throwable throwable){
    super(message, throwable);
  }

  /**
   * Constructor an exception from a Throwable object
   *
   * @param throwable The Throwable to be wrapped as MamSdkException
   */
  public MamSdkException(final Throwable throwable) {
    // The throwable becomes the cause directly, so getCause returns the original throwable.
    super(throwable);
  }
}
