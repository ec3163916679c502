package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import androidx.annotation.NonNull;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDetectionRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractRequest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

/**
 * A factory class for creating the discovery request and use case pairs.
 */
public class AutoDiscoveryFactory {

  /**
   * Shared by every use case the factory builds, so all steps in one queue read and write the same
   * stores.
   */
  private final ConfigurationRepository configurationRepository;
  private final StoreListRepository storeListRepository;
  private final com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository preferenceRepository;

  /**
   * Constructor.
   * @param configurationRepository An instance of the configuration repository.
   * @param storeListRepository An instance of the store list repository.
   * @param preferenceRepository An instance of the preference repository.
   */
  public AutoDiscoveryFactory(@NonNull ConfigurationRepository configurationRepository,
                              @NonNull StoreListRepository storeListRepository,
                              @NonNull com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository preferenceRepository) {
    this.configurationRepository = configurationRepository;
    this.storeListRepository = storeListRepository;
    this.preferenceRepository = preferenceRepository;
  }

  /**
   * Steps run in insertion order, so the order of addStep calls is the order of the chain.
   */
  private void addStep(@NonNull ConfigurationRequest.RequestFactory requestFactory,
                       @NonNull AutoDiscoveryServiceUseCase useCase,
                       String userInput,
                       @NonNull Deque<DiscoveryStep> queue) {

    queue.addLast(new DiscoveryStep(requestFactory, useCase, userInput));
  }

  /**
   * Provides the initial response that is necessary for building the first request.
   *
   * @return The initial response instance.
   */
  public InitialResponse first() {
    return new InitialResponse();
  }

  /**
   * Provides the first time use queue.
   *
   * @param userInput The user input used for looking up stores and config stores.
   * @param logger    The logger used for logging.
   * @return Returns a deque with the step chain.
   */
  public Deque<DiscoveryStep> getFtuQueue(@NonNull String userInput, @NonNull Logger logger) {
    final Deque<DiscoveryStep> queue = new ArrayDeque<>();

    addStep(new AutoDiscoveryRequest.Factory(),
            new AutoDiscoveryUseCase(configurationRepository, preferenceRepository, logger), userInput,
            queue);
    addStep(new AutoDetectionRequest.Factory(), new AutoDetectionUseCase(configurationRepository, logger), userInput,
            queue);
    addStep(new StoreContractRequest.Factory(), new StoreContractUseCase(storeListRepository, logger), userInput,
            queue);

    return queue;
  }

  /**
   * This class is a dummy configuration response for the initial step.
   */
  public static class InitialResponse extends ConfigurationResponse {

    /**
     * Constructor.
     */
    public InitialResponse() {
      super(new HashMap<>());
    }
  }

  /**
   * Represents a single discovery step with a use case and a {@link ConfigurationRequest.RequestFactory} instance.
   */
  public static class DiscoveryStep {

    public final ConfigurationRequest.RequestFactory factory;
    /**
     * Wildcard type, because each step runs a use case with a different request type.
     */
    public final AutoDiscoveryServiceUseCase<?> useCase;
    public final String userInput;

    /**
     * Creates a discovery step.
     *
     * @param factory A factory instance of {@link ConfigurationRequest}.
     * @param useCase A use case instance.
     */
    DiscoveryStep(ConfigurationRequest.RequestFactory factory,
                  AutoDiscoveryServiceUseCase<?> useCase,
                  String userInput) {
      this.factory = factory;
      this.useCase = useCase;
      this.userInput = userInput;
    }

    @Override
    public String toString() {
      return "DiscoveryStep{" +
              "userInput='" + userInput + '\'' +
              ", factory=" + factory +
              ", useCase=" + useCase +
              '}';
    }
  }
}
