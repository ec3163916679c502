/*
 * Runs preference work off the caller's path through asynchronous operations from the provider,
 * each built with a job and a result listener and then started with begin. The key lookup and the
 * mark-as-modified operation wrap their work in busy and idle, which raise an optional idling
 * counter when work starts and lower it when the result arrives. restoreToDefaults reads the
 * stored registry notion and runs a RestoreDefaultUseCase through the given handler only when the
 * stored config store URL matches the user input, ignoring case; otherwise it calls the listener
 * directly.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.autoconfig.CountableIdlingResource;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.OnAsynchronousOperationResultListener;
import com.pelvaro.client.Receiver.util.autoconfig.PreferencesService;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperation;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsynchronousOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.external.LogcatLogger;
import com.pelvaro.client.Receiver.util.autoconfig.model.RegistryNotion;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.RestoreDefaultsRequest;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ListenerResultCallback;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import app.callback.ResponseDispatcher;

public class CemPreferencesService implements PreferencesService {

  private static final String TAG = "PreferencesService";
  private final AsynchronousOperationProvider asynchronousOperationProvider;
  private final Logger logger;

  private final UtilityProvider utilityProvider;
  private final Context applicationContext;
  private final PreferenceRepository preferenceRepository;
  /**
   * busy and idle skip the counter while this is null.
   */
  private CountableIdlingResource idlingResource;

  /**
   * Receives the Boolean each markPreferenceAsModified job returns; while it is null those results
   * are dropped after the counter is lowered.
   */
  private Consumer<Boolean> onMarkPreferenceAsModifiedListener;

  /**
   * An entity class to store the result of the defaults job.
   */
  public static class DefaultsResult {

    /**
     * True when the stored config store URL equals the request's user input, ignoring case;
     * userInput is the input stored in the registry notion, which the restore request then
     * carries.
     */
    private final boolean cleanup;
    private final String userInput;

    DefaultsResult(boolean cleanup, String userInput) {
      this.cleanup = cleanup;
      this.userInput = userInput;
    }

    String getUserInput() {
      return userInput;
    }

    boolean isCleanup() {
      return cleanup;
    }
  }

  public CemPreferencesService(AsynchronousOperationProvider asynchronousOperationProvider,
                               Logger logger,
                               UtilityProvider utilityProvider,
                               Context applicationContext,
                               PreferenceRepository preferenceRepository) {
    this.asynchronousOperationProvider = asynchronousOperationProvider;
    this.logger = logger;
    this.utilityProvider = utilityProvider;
    this.applicationContext = applicationContext;
    this.preferenceRepository = preferenceRepository;
  }

  /**
   * busy runs before begin and idle runs inside the result listener, so the counter stays raised
   * from the moment a job is started until its result is delivered.
   */
  private void busy() {
    if (idlingResource != null) {
      idlingResource.increment();
    }
  }

  private void idle() {
    if (idlingResource != null) {
      idlingResource.decrement();
    }
  }

  @Override
  public void getNonUserOverridableKeys(Consumer<Set<String>> keysConsumer) {
    final AsynchronousOperation<Set<String>> operation = asynchronousOperationProvider.get();
    busy();
    // The job only fetches the keys; the result listener lowers the counter before logging the
    // count and passing the set to the consumer.
    operation.withJob(() -> {
              logger.i(TAG, "call: Retrieving disabled keys.");
              return utilityProvider.getNonOverridableSettingKeys(applicationContext);
            }
    ).withResultListener(keys -> {
      idle();
      logger.i(TAG, "onResult: Got: " + keys.size());
      keysConsumer.accept(keys);
    }).begin();
  }

  /**
   * A null first argument gives false, as does a non-null first argument compared with null; "ABC"
   * and "abc" give true.
   */
  public boolean lowercaseEquals(String one, String another) {
    return one != null && one.equalsIgnoreCase(another);
  }

  @Override
  public void markPreferenceAsModified(String key) {
    final AsynchronousOperation operation = asynchronousOperationProvider.get();
    busy();
    // The listener lowers the counter first, then forwards the Boolean from markAsModified to the
    // registered listener, if one is set.
    operation.withResultListener((OnAsynchronousOperationResultListener<Boolean>)
            result -> {
              idle();
              if (onMarkPreferenceAsModifiedListener != null) {
                onMarkPreferenceAsModifiedListener.accept(result);
              }
            })
            .withJob(() -> {
      logger.i(TAG, "run: Marking as modified: " + key);
      return utilityProvider.markAsModified(applicationContext, key);
    }).begin();
  }

  @Override
  public void restoreToDefaults(Context context, IStoreRepository.StoreInput input, UseCaseHandler useCaseHandler,
                                final Runnable listener) {

    // The job only reads the registry notion and decides; the defaults are reset later, in the
    // result listener, through the use case handler.
    asynchronousOperationProvider.<DefaultsResult>get()
            .withJob(() -> {
              final RegistryNotion registryNotion = preferenceRepository.getRegistryNotion(context);
              return new DefaultsResult(
                      lowercaseEquals(registryNotion.getConfigStoreUrl(),
                              input.getUserInput()),
                      registryNotion.getInput());
            })
            .withResultListener((OnAsynchronousOperationResultListener<DefaultsResult>)
            result -> {
              // Throws NullPointerException if the job delivered no result, so a missing result
              // never reaches the cleanup check.
              Objects.requireNonNull(result);
              if (result.isCleanup()) {
                // Restores with empty extras and the stored input; the listener is wrapped in a
                // ListenerResultCallback so it runs when the use case reports back.
                useCaseHandler.execute(
                        new RestoreDefaultUseCase(preferenceRepository, new LogcatLogger()),
                        new RestoreDefaultsRequest(context, Collections.emptyMap(), result.getUserInput()),
                        new ResponseDispatcher<>(new ListenerResultCallback(logger, listener)));
              } else {
                logger.i(TAG, "restoreToDefaults: Not necessary.");
                listener.run();
              }
            }).begin();
  }

  @Override
  public void setOnMarkPreferenceAsModifiedListener(Consumer<Boolean> listener) {
    // Replaces any earlier listener; passing null stops forwarding.
    onMarkPreferenceAsModifiedListener = listener;
  }
}
