package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;

/**
 * Use case for discovering starting from entering an user name.
 *
 * @param <R> The request type, which has to be an extension of ConfigurationRequest,
 */
public abstract class AutoDiscoveryServiceUseCase<R extends ConfigurationRequest> extends UseCase<ConfigurationRequest
        , ConfigurationResponse> {

  /**
   * Unchecked cast. It is correct only when the request handed to the use case was built by the
   * factory matching R, as DiscoveryStep pairs them.
   */
  @Override
  protected R getRequest() {
    return (R) super.getRequest();
  }
}
