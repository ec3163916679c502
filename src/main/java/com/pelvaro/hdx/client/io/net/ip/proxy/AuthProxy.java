/*
 * Holds the credentials and retry state shared by authenticating proxies. Auth state lives in a
 * table each subclass supplies, keyed by the endpoint's string form, while the failure count
 * belongs to this instance only.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.io.net.ip.AuthHandler;
import com.pelvaro.hdx.client.io.net.ip.HostPort;
import com.pelvaro.hdx.client.io.net.ip.NamedFlag;

import java.util.Hashtable;

abstract class AuthProxy extends AbstractProxy {
  final String username;
  final String password;
  private int failureCount = 0;

  final AuthHandler authenticator;

  AuthProxy(HostPort endPoint, AuthHandler authHandler, String userName, String password) {
    super(endPoint);
    this.authenticator = authHandler;
    // Null credentials become empty strings, so later code never sees a null username or password.
    if (userName == null) {
      userName = "";
    }
    if (password == null) {
      password = "";
    }
    this.username = userName;
    this.password = password;
  }

  void clearAuthState() {
    getAuthStateTable().remove(this.endpoint.toString());
  }

  protected abstract Hashtable getAuthStateTable();

  NamedFlag getAuthState() {
    return (NamedFlag) getAuthStateTable().get(this.endpoint.toString());
  }

  int getFailureCount() {
    return this.failureCount;
  }

  /**
   * True from the third recorded failure on, i.e. after incrementFailureCount has run three times.
   */
  boolean hasExceededRetries() {
    return getFailureCount() >= 3;
  }

  void incrementFailureCount() {
    this.failureCount += 1;
  }

  void storeAuthState(NamedFlag state) {
    getAuthStateTable().put(this.endpoint.toString(), state);
  }
}
