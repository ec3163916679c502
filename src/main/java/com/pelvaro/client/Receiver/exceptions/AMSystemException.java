/*
 * A SystemException subtype that carries only a message, for system-level errors.
 */
package com.pelvaro.client.Receiver.exceptions;

import com.pelvaro.auth.exceptions.SystemException;

/**
 * Signals a system error.
 */
public class AMSystemException extends SystemException {

  public AMSystemException(final String message) {
    super(message);
  }

}
