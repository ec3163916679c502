/*
 * Forwards increment and decrement to a CountingIdlingResource when one was given, and does
 * nothing when it was built with null, so callers can count pending work without null checks of
 * their own.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import com.pelvaro.client.Receiver.util.CountingIdlingResource;
import com.pelvaro.client.Receiver.util.autoconfig.CountableIdlingResource;

/**
 * A wrapper for potentially null {@link CountingIdlingResource}.
 */
public class IdlingResourceWrapper implements CountableIdlingResource {
  private final CountingIdlingResource idlingResource;

  public IdlingResourceWrapper(CountingIdlingResource idlingResource) {
    this.idlingResource = idlingResource;
  }

  @Override
  public void decrement() {
    if (idlingResource != null) {
      idlingResource.decrement();
    }
  }

  @Override
  public void increment() {
    if (idlingResource != null) {
      idlingResource.increment();
    }
  }
}
