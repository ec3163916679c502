/*
 * A SystemException subtype that carries only a message; its own type lets catch clauses tell it
 * apart.
 */
package com.pelvaro.client.Receiver.exceptions;

import com.pelvaro.auth.exceptions.SystemException;

public class HttpClientException extends SystemException {

  public HttpClientException(final String message) {
    super(message);
  }
}
