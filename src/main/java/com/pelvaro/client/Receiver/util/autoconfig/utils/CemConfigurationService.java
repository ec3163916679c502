/*
 * Implements the configuration service by running discovery use cases on a UseCaseHandler and
 * turning their responses into results for listeners supplied by the caller. configure builds a
 * queue of discovery steps from the user input, and processStep and getCallback feed each step's
 * response into the next step's request until the queue is empty, when the final response becomes
 * sign-in data. updateConfiguration runs a single AutoDiscoveryUseCase and reports whether a
 * configuration store came back. An optional counting idling resource is incremented when an
 * operation starts and decremented when its last callback or result arrives, so it reads busy
 * while work is outstanding. Scheduling and cancelling periodic configuration delegate to the
 * utility provider, with the schedule status written from an asynchronous operation.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils;

import android.content.Context;

import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult;
import com.pelvaro.client.Receiver.util.autoconfig.CountableIdlingResource;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PlatformServicesProvider;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperation;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryFactory;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryProcessFinalStep;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;

import java.util.Deque;
import java.util.function.Consumer;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;

public class CemConfigurationService implements ConfigurationService {
    private static final String TAG = "ConfigurationService";
    private final UtilityProvider utilityProvider;
    private final AsynchronousOperationProvider asynchronousOperationProvider;
    /**
     * Optional; busy and idle do nothing while this is null.
     */
    private CountableIdlingResource idlingResource;
    private final Logger logger;
    private final ConfigurationRepository configurationRepository;
    private final PreferenceRepository preferenceRepository;
    private final UseCaseHandler useCaseHandler;
    private final StoreListRepository storeListRepository;

    CemConfigurationService(PlatformServicesProvider platformServicesProvider,
                            UseCaseHandler useCaseHandler) {
        this.useCaseHandler = useCaseHandler;
        this.utilityProvider = platformServicesProvider.getUtilityProvider();
        this.asynchronousOperationProvider = platformServicesProvider.getAsynchronousOperationProvider();
        this.logger = platformServicesProvider.getLogger();
        this.configurationRepository = platformServicesProvider.getConfigurationRepository();
        this.preferenceRepository = platformServicesProvider.getPreferenceRepository();
        this.storeListRepository = platformServicesProvider.getStoreListRepository();
    }

    /**
     * Callback for updateConfiguration. Both branches first decrement the idling count, matching
     * the single busy() there, then report to the listener. Success means the response, cast to
     * AutoDiscoveryResponse, carries a non-null configuration store; a null store or an error both
     * report false.
     */
    private UseCase.UseCaseCallback<ConfigurationResponse> callback(Consumer<ConfigurationUpdateResult> resultListener) {
        return new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(ConfigurationResponse response) {
                idle();
                logger.i(TAG, "updateConfiguration callback: success");
                AutoDiscoveryResponse resp = (AutoDiscoveryResponse)response;
                if (resp.getConfigurationStore() == null) {
                    resultListener.accept(new ConfigurationUpdateResult(false));
                } else {
                    resultListener.accept(new ConfigurationUpdateResult(true));
                }
            }

            @Override
            public void reportError(ConfigurationResponse response) {
                idle();
                logger.e(TAG, "updateConfiguration callback: failed" + response);
                resultListener.accept(new ConfigurationUpdateResult(false));
            }
        });
    }

    /**
     * Callback for one step of the configure chain, created anew for each step with the same
     * queue, listener and original user input, so the deque is shared and drained across steps.
     * Only when the queue is empty is the response treated as the final
     * AutoDiscoveryProcessFinalStep and idle() called, balancing the single busy() in configure;
     * otherwise the response seeds the next step.
     */
    private UseCase.UseCaseCallback<ConfigurationResponse> getCallback(final Context applicationContext,
                                                                       final Deque<AutoDiscoveryFactory.DiscoveryStep> queue,
                                                                       final Consumer<DiscoverySignInData> listener,
                                                                       final String userInput) {
        return new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(ConfigurationResponse response) {
                if (queue.isEmpty()) {
                    idle();
                    final AutoDiscoveryProcessFinalStep result = (AutoDiscoveryProcessFinalStep) response;
                    listener.accept(getDiscoverySignInData(result.getSignInRecord(), result.getResponseType(), result.getUserName()));
                } else {
                    processStep(queue, response, applicationContext, listener, userInput);
                }
            }
            @Override
            public void reportError(ConfigurationResponse response) {
                logger.e(TAG, "reportError: " + response);
                idle();
                logger.e(TAG, "configurationError: " + response);
                // An error at any step abandons the remaining queue, and the listener receives
                // sign-in data built from the raw user input instead.
                listener.accept(DiscoverySignInData.ofUri(userInput));
            }
        });
    }

    /**
     * Returns empty sign-in data when the record is null or its URL is null or empty, logging an
     * IllegalStateException instead of throwing it, so the listener always gets a value. For
     * example, a record whose URL is "" yields DiscoverySignInData.empty().
     */
    private DiscoverySignInData getDiscoverySignInData(ConfigurationRecord signInStore, String responseType, String userName) {
        if (signInStore == null || signInStore.getUrl() == null || signInStore.getUrl().isEmpty()) {
            IllegalStateException e = new IllegalStateException("Sign in store and URL can't be null!");
            if (logger != null) {
                logger.e(TAG, "getDiscoverySignInData: ", e);
            }
            return DiscoverySignInData.empty();
        } else {
            return DiscoverySignInData.of(responseType, signInStore.getUrl(), userName);
        }
    }

    private void busy() {
        if (idlingResource != null) {
            idlingResource.increment();
        }
    }

    private void idle() {
        if(idlingResource != null) {
            idlingResource.decrement();
        }
    }

    private void processStep(Deque<AutoDiscoveryFactory.DiscoveryStep> queue,
                             ConfigurationResponse response,
                             Context applicationContext,
                             Consumer<DiscoverySignInData> listener,
                             String userInput) {
        // removeFirst throws NoSuchElementException on an empty deque, so callers must pass a
        // non-empty queue; getCallback only comes here after its isEmpty check.
        final AutoDiscoveryFactory.DiscoveryStep step = queue.removeFirst();
        // The previous step's response (factory.first() for the first step) becomes this step's
        // request, together with the step's own user input.
        final ConfigurationRequest request = step.factory.fromResponse(applicationContext, step.userInput, response);
        useCaseHandler.execute(step.useCase, request, getCallback(applicationContext, queue, listener, userInput));
    }

    @Override
    public void cancelPeriodicConfiguration(final Context applicationContext) {
        logger.i(TAG, "cancelPeriodicConfiguration: Cancelled.");
        // The scheduled work is cancelled at once, while the stored status flag is cleared on an
        // asynchronous job.
        utilityProvider.cancelPeriodicConfiguration();

        asynchronousOperationProvider.get()
                .withJob(() -> {
                    utilityProvider.updatePeriodicConfigScheduleStatus(applicationContext, false);
                })
                .begin();
    }

    @Override
    public void configure(Context applicationContext, String uriInput,
                          Consumer<DiscoverySignInData> listener) {
        logger.i(TAG, "configure() called.");
        // A new factory and queue are built on each call, so separate configure calls do not share
        // step state.
        final AutoDiscoveryFactory factory = new AutoDiscoveryFactory(configurationRepository, storeListRepository, preferenceRepository);
        busy();
        // The seed response is factory.first(), and the application-level context, not the
        // caller's context, is passed on to every step.
        processStep(factory.getFtuQueue(uriInput, logger),
                factory.first(),
                applicationContext.getApplicationContext(),
                listener,
                uriInput);
    }

    @Override
    public void schedulePeriodicConfig(final Context applicationContext) {
        final AsynchronousOperation<UtilityProvider.CanSchedule> asyncOperation = asynchronousOperationProvider.get();
        // Balanced by idle() at the start of the result listener, which runs whether or not
        // scheduling is allowed.
        busy(); // Counting for periodic config to finish
        asyncOperation.withJob(() -> {
                    // The check runs inside the job against the current store URL; its result
                    // carries canSchedule, the reason for refusing, and the user input that is
                    // used to schedule.
                    return utilityProvider.canSchedulePeriodicConfig(applicationContext, storeListRepository.getCurrentStoreUrl());
                })
                .withResultListener((result) -> {
                    idle(); // Counting for periodic config to finish
                    if (result.canSchedule) {
                        utilityProvider.schedulePeriodicConfiguration(result.userInput);
                        logger.i(TAG, "schedulePeriodicConfig: Periodic Configuration scheduled");
                        utilityProvider.updatePeriodicConfigScheduleStatus(applicationContext, true);
                    } else {
                        logger.i(TAG, "Not scheduled because: " + result.reason);
                    }
                })
                .begin();
    }

    @Override
    public void updateConfiguration(Context applicationContext, String serverUrl,
                                    Consumer<ConfigurationUpdateResult> resultListener,
                                    Boolean triggeredFromBackgroundjob) {
        final AutoDiscoveryFactory factory = new AutoDiscoveryFactory(configurationRepository,
                storeListRepository, preferenceRepository);
        // The first request is built from the server URL with factory.first() as the seed
        // response, the same seed that configure uses.
        final ConfigurationRequest request = new AutoDiscoveryRequest.Factory()
                .fromResponse(applicationContext.getApplicationContext(), serverUrl, factory.first());
        AutoDiscoveryUseCase useCase = new AutoDiscoveryUseCase(configurationRepository,
                preferenceRepository, logger);
        // Unboxing this Boolean means null throws NullPointerException, so callers must pass true
        // or false.
        if (triggeredFromBackgroundjob) {
            useCase.getTriggeredFromBackgroundJob().set(true);
        }
        // Balanced by idle() in both branches of the callback built by callback().
        busy();
        useCaseHandler.execute(useCase, request, callback(resultListener));
    }

}
