/*
 * Builds and hands out the collaborators the auto configuration needs: repositories for
 * configuration, preferences and store lists, plus utilities, logging and async job support. Most
 * getters create their object on first call under the instance lock and return that same object
 * afterwards. The logger, async provider and preference writer list are instead built anew on each
 * call. The utility provider and store data source are shared by the repositories, so
 * configuration and store list code work on one store data source and one utility provider.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.NetworkProvider;
import com.pelvaro.client.Receiver.util.autoconfig.PlatformServicesProvider;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceWriter;
import com.pelvaro.client.Receiver.util.autoconfig.async.AsyncJobOperationProvider;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.DefaultConfigurationDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.LocalPreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.LocalStoreDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreDataSource;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUriProcessor;
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUtilityProvider;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * Provides all the software (external) system layers required for the auto configuration's
 * operation. This implementation delivers services by using the default configured repository,
 * {@link StoreRepositoryImpl}.
 *
 * @see PlatformServicesProvider
 */
public class PlatformServicesProviderImpl implements PlatformServicesProvider {

  /**
   * newInstance stores the application context rather than the caller's context, so long-lived
   * repositories don't keep an activity alive.
   */
  private final Context applicationContext;
  private final IStoreRepository storeRepository;

  /**
   * Lazily built: each of these is created once by its synchronized getter and then reused.
   */
  private ConfigurationRepository configurationRepository;

  private PreferenceRepository preferenceRepository;
  private StoreListRepository storeListRepository;
  private LocalStoreDataSource storeDataSource;

  /**
   * Defers creating the network provider until a utility first asks for it; after that the same
   * instance is returned.
   */
  private Supplier<NetworkProvider> networkProviderSupplier = new Supplier<NetworkProvider>() {
    private NetworkProvider networkProvider;

    @Override
    public NetworkProvider get() {
      if (networkProvider == null) {
        networkProvider = new NetworkProviderImpl(CitrixSSLSocketFactory.getSocketFactory(), getLogger());
      }
      return networkProvider;
    }
  };

  private UtilityProvider utilityProvider;

  /**
   * Private so that instances come from newInstance, which supplies the application context and
   * the default store repository.
   */
  private PlatformServicesProviderImpl(
      final Context context, IStoreRepository storeRepository) {
    applicationContext = context;
    this.storeRepository = storeRepository;
  }

  /**
   * Both getConfigurationRepository and getStoreListRepository call this while already holding the
   * same lock, which is allowed because Java monitors are reentrant.
   */
  private synchronized StoreDataSource getStoreDataSource() {
    if (this.storeDataSource == null) {
      storeDataSource = new LocalStoreDataSource(storeRepository, getUtilityProvider(), getLogger());
    }
    return storeDataSource;
  }

  public static PlatformServicesProvider newInstance(final Context context) {
    // Fixes the store repository to the default StoreRepositoryImpl instance.
    return new PlatformServicesProviderImpl(context.getApplicationContext(), StoreRepositoryImpl.getInstance());
  }

  @Override
  public Context getApplicationContext() {
    return applicationContext;
  }

  @Override
  public synchronized ConfigurationRepository getConfigurationRepository() {
    if (configurationRepository == null) {
      // Built-in defaults are combined with the shared store data source, so configuration and
      // store list repositories see the same stores.
      DefaultConfigurationDataSource defaultConfigurationDataSource =
          new DefaultConfigurationDataSource(getUtilityProvider());
      this.configurationRepository =
          new ConfigurationRepository(
              defaultConfigurationDataSource,
              getLogger(),
              getUtilityProvider(), getStoreDataSource());
    }
    return configurationRepository;
  }

  @Override
  public Logger getLogger() {
    // Returns a new LogcatLogger each time; nothing caches it, so each collaborator holds its own
    // logger.
    return new LogcatLogger();
  }

  @Override
  public synchronized PreferenceRepository getPreferenceRepository() {
    if (preferenceRepository == null) {
      // Reads come from the default shared preferences, with fallback defaults loaded by
      // AlternativeDefaultsReader through a PreferenceParser; writes go to every writer from
      // getPreferenceWriters; background work runs on AsyncTask.THREAD_POOL_EXECUTOR.
      SharedPreferenceReader preferenceReader =
          new SharedPreferenceReader(PreferenceManager.getDefaultSharedPreferences(applicationContext));
      PreferenceParser preferenceParser = new PreferenceParser();
      AlternativeDefaultsReader alternativeDefaultsReader =
          new AlternativeDefaultsReader(applicationContext, preferenceParser, getLogger());
      PreferenceDataSource localPreferenceDataSource =
          new PreferenceDataSource(
              getPreferenceWriters(),
              preferenceReader,
              alternativeDefaultsReader);

      preferenceRepository =
          new LocalPreferenceRepository(
              getUtilityProvider(),
              AsyncTask.THREAD_POOL_EXECUTOR,
              localPreferenceDataSource);
    }
    return preferenceRepository;
  }

  @SuppressLint({"CommitPrefEdits",
      "Returns a list of editable SPs, is a responsibility of the caller to commit."})
  List<PreferenceWriter> getPreferenceWriters() {
    // Each call opens fresh editors, so two lists from separate calls hold separate pending edits.
    // The default preferences are written without an adapter.
    SharedPreferenceWriter apiPreferencesWriter =
        new SharedPreferenceWriter(
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit(),
            null
        );
    // The second writer targets a separate private preferences file and passes values through its
    // adapter.
    SharedPreferenceWriter hdxPreferenceWriter =
        new SharedPreferenceWriter(
            applicationContext.getSharedPreferences("HDX", Context.MODE_PRIVATE).edit(),
            new HdxPreferenceAdapter(getLogger())
        );
    return Arrays.asList(apiPreferencesWriter, hdxPreferenceWriter);
  }

  @Override
  public AsyncJobOperationProvider getAsynchronousOperationProvider() {
    // A new provider on every call; none is cached.
    return new AsyncJobOperationProvider();
  }

  @Override
  public synchronized StoreListRepository getStoreListRepository() {
    if (storeListRepository == null) {
      // Uses getStoreDataSource(), which creates the store data source if it does not exist yet.
      storeListRepository = new StoreListRepository(getStoreDataSource(), getLogger(), getUtilityProvider());
    }
    return storeListRepository;
  }

  @Override
  public synchronized UtilityProvider getUtilityProvider() {
    if (utilityProvider == null) {
      // Receives the supplier rather than a built provider, so network setup only happens when a
      // utility first needs it.
      utilityProvider = new DefaultUtilityProvider(networkProviderSupplier, new DefaultUriProcessor(getLogger()));
    }
    return utilityProvider;
  }
}
