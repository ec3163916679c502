/*
 * Drives the welcome flow that takes a user from an address, an email or a discovery server to a
 * connected store. Most requests go through the injected UseCaseHandler with callbacks that hide
 * progress and then route results or ErrorTypes to the ConfigView. A successful launch hands the
 * store to connectFirstActiveStore and then loads its session. For StoreFront stores the MAM SDK
 * can be set up from user details, SSO data, gateway and OIDC settings. The SSO helper must first
 * be given through applySsoHelper before fetchMamPrerequisites can use it. Long-lived Rx
 * subscriptions are collected so resetConfig can dispose them.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.ConfigurationHandler;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.contracts.WelcomeContract;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.mdm.SSOHelper;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.aml.AMLClientDependencyHelper;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService;
import com.pelvaro.client.Receiver.usecases.DemoRegistrationUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.EspressoHelper;
import com.pelvaro.client.Receiver.util.PackageListUtils;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import featureflags.FeatureFlagKeys;
import app.storeflow.CredentialRequest;
import app.storeflow.ErrorResponseSimple;
import app.storeflow.LoginParamsResponse;
import app.storeflow.SessionRequest;
import app.storeflow.StoreWithFlag;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.koin.java.KoinJavaComponent;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import org.koin.core.qualifier.StringQualifier;

public class WelcomePresenter extends StoreListAndWelcomePresenter implements ConfigurationHandler {
     /**
      * Injected runner used for session launch, session loading and demo registration.
      */
     UseCaseHandler useCaseRunner;

    /**
     * Shared handler instance. It is passed only to connectFirstActiveStore in handleStoreLaunch,
     * not used for the presenter's own requests.
     */
    final UseCaseHandler defaultRunner = UseCaseHandler.getInstance();

    private final ConfigView view;
    private final Map<WelcomeContract.UseCases, UseCase> useCaseMap;
    /**
     * Holds the user-details subscription from fetchMamPrerequisites. resetConfig clears it.
     */
    private final CompositeDisposable disposables;
    /**
     * Set through setAutoConfig and read in launchSession's error path. When it is true, a failed
     * launch is shown as a smart card error and the flag is set back to false.
     */
    private boolean smartCardEjected = false;
    private ConfigurationService configurationService;
    private UserDetailsService userDetailsService;
    private AMLClientDependencyHelper amlHelper;
    /**
     * Stays null until applySsoHelper runs. fetchMamPrerequisites calls into it from both of its
     * callbacks.
     */
    private SSOHelper ssoHelper;

    /**
     * ctor class. saves parameters. Doesn't add anything to the view.
     *  @param useCaseRunner runner to execute use cases
     * @param view
     * @param useCases
     * @param configurationService
     */
    public WelcomePresenter(UseCaseHandler useCaseRunner, ConfigView view, Map<WelcomeContract.UseCases, UseCase> useCases , ConfigurationService configurationService) {
        this.useCaseRunner = useCaseRunner;
        this.view = view;
        this.useCaseMap = useCases;
        this.configurationService = configurationService;
        disposables= new CompositeDisposable();
        // The user details service is looked up from Koin under the "userDetailService" qualifier
        // and not passed in.
        userDetailsService = KoinJavaComponent.get(
                UserDetailsService.class,
                new StringQualifier("userDetailService"));
        amlHelper = new AMLClientDependencyHelper();
    }
    /**
     * enable the progress icon
     */
    private void showProgress() {
        view.onLoadingChanged(true);
    }

    /**
     * hide the progress icon
     */
    private void hideProgress() {
        view.onLoadingChanged(false);
    }

    /**
     * Reads SUPPORT_EMAIL from the SDK client properties and stores it under "android_email" in
     * the multiprocess "android_resources" preferences. TextUtils.isEmpty treats null and "" the
     * same, so either leaves the preference untouched.
     */
    private static void saveSupportEmail (MamSdk instance, SingleEmitter emitter) throws Exception {
        String supportEmail = instance.getClientPropertyForKey("SUPPORT_EMAIL");
        if (!TextUtils.isEmpty(supportEmail)) {
            MultiprocessPreferenceHelper.getPreferences(CitrixApplication.getApplication(), "android_resources")
                    .putString("android_email", supportEmail);
        }
    }

    /**
     * a configuration was successfully retrieved
     *
     * @param configuration a representation of the configuration that was retrieved
     */
    private void onAutoConfigurationFound(DiscoverySignInData configuration) {
        // Progress was shown by startAutoConfig. All three branches pass the configuration to the
        // view; only the log line depends on the discovery type.
        hideProgress();
        String discoveryType = configuration.getDiscoveryType();
        if ("auto_configuration_store_found".equals(discoveryType)) {
            AppLog.info("WPresenter", "configurationSuccess: One configuration. Ready.");
            view.showDiscoveryResult(configuration);

        } else if ("auto_configuration_store_found_multiple".equals(discoveryType)) {
            AppLog.info("WPresenter", "configurationSuccess: Multiple configurations, using default.");
            view.showDiscoveryResult(configuration);

        } else {
            AppLog.info("WPresenter", "launchAutoDetection: Unknown configuration type:" + configuration.getDiscoveryType());
            view.showDiscoveryResult(configuration);
        }
    }

    private void launchSession(UseCase useCase , String address , String user, String password ,Boolean isAnonymousAllowed, WelcomeContract.UseCases info) {
        showProgress();
        final String userInput=address;

        // The request carries only the address, user and anonymous flag, plus true. The password
        // and info arguments are not read in this method.
        CredentialRequest request = ReceiverModule.createAuthRequest(address,user,true, isAnonymousAllowed);
        useCaseRunner.execute(useCase,request,new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(LoginParamsResponse result) {

                hideProgress();

                // The response must belong to the address this call sent. One with a different
                // user input is reported as an error and never launched.
                if (!result.getUserInput().equals(userInput)) {
                    view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                    return;
                }

                // Only STORE_LOADED leads to a launch. Any other type is reported as an illegal
                // response.
                if (result.getResponseType() == ResponseType.STORE_LOADED) {
                    if (!handleStoreLaunch(result.getStore(),userInput)) {
                        view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
                    }
                } else {
                    view.onError(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                }
            }

            @Override
            public void reportError(LoginParamsResponse responseWithError) {

                hideProgress();
                ErrorType error = responseWithError.getError();
                // A response without an ErrorType only hides progress and shows nothing.
                if (error != null) {
                    if (isSmartCardEjected()) {
                        AppLog.info("WPresenter", "Smart card ejected status:" + isSmartCardEjected());
                        view.onError(ErrorType.ERROR_SMARTCARD_EJECTED);
                        setAutoConfig(false);
                    } else {
                        view.onError(error);
                    }
                }
            }
        }));
    }

    private void applyStoreSession(Store store) {
        UseCase useCase = DependencyFactory.createSessionLoader();
        StoreWithFlag storeWithFlag = DependencyFactory.createStoreRequest(store,false);
        // The dispatcher wraps a callback with no overrides, so this method starts session loading
        // and adds no handling of its own for the result.
        useCaseRunner.execute(useCase,storeWithFlag,new ResponseDispatcher<>(new UnhandledResponseCallback()));
    }


     /**
      * fetchMamPrerequisites takes its schedulers from these two package-private methods, so
      * overriding them changes where that subscription runs and is observed.
      */
     Scheduler ioScheduler() {
        return Schedulers.io();
    }

     Scheduler mainScheduler() {
        return AndroidSchedulers.mainThread();
    }


    /**
     * Loads user details for the store off the main thread and then asks the SSO helper for its
     * configuration on the main thread. A user name is passed when the details arrive. When
     * loading fails, null is passed instead, so the SSO step still runs either way. applySsoHelper
     * must have been called first.
     */
    public void fetchMamPrerequisites(StoreFrontStore storeFront) {

        AppLog.info("WPresenter", "Fetching prereq for MAM SDK Name");
        Disposable disposable= userDetailsService.observeUserDetails(storeFront)
                .subscribeOn(ioScheduler())
                .observeOn(mainScheduler())
                .subscribeWith(new DisposableObserver<UserDetailsService.UserDetailsResponse>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.errorWithThrowable("WPresenter", "Error : ", e);
                        ssoHelper.getNSConfig(WelcomePresenter.this, null, storeFront);

                    }

                    @Override
                    public void onNext(UserDetailsService.UserDetailsResponse response) {
                        AppLog.info("WPresenter", "Pre req of MAM SDK is ready");
                        ssoHelper.getNSConfig(WelcomePresenter.this, response.getUserName(), storeFront);

                    }
                });
        // The subscription is kept so resetConfig can dispose it. Later adds are kept as usual.
        disposables.add(disposable);
    }


    /**
     * Returns whatever connectFirstActiveStore reports. Callers treat false as a store that cannot
     * be loaded. The callback supplies the view as the store callback, with no item callback.
     */
    boolean handleStoreLaunch(Store store , final String address) {
        return connectFirstActiveStore(store, defaultRunner,address, true, new Callback() {

            @Override
            public ConfigView getStoreCallback() {
                return view;
            }

            @Override
            public StoreListView getItemCallback() {
                return null;
            }

            @Override
            public void onStoreReady(Store store) {
                // The session is loaded for the store that became ready.
                applyStoreSession(store);
                // The branch preference is written only when running under Robolectric and the
                // address contains "branch=".
                if (EspressoHelper.isRobolectric() && address.contains("branch=")) {
                    // the branch name is whatever follows the last "branch=" in the address
                    String branchName = address.substring(address.lastIndexOf("branch=") + 7);
                    // Only letters, digits, "/" and "-" are accepted. An empty remainder, as in
                    // "host?branch=", is rejected as well.
                    if (!TextUtils.isEmpty(branchName) && branchName.matches("[a-zA-Z0-9/-]*")) {
                        CitrixApplication.getApplication().getPreferences().edit().putString("wsuiBranchName", branchName).apply();
                    } else {
                        AppLog.info("WPresenter", "Branch name provided isn't valid");
                    }
                }
            }
        });
    }

    /**
     * Configures the Mam SDK to run in Receiver
     *
     * @param userName
     */
    public void initMamSdk(String userName, Store store, GatewayConfiguration gatewayConfiguration) {
        // Stores of any other type leave the SDK unconfigured and the view unchanged.
        if (store instanceof StoreFrontStore) {
            ManagedAppConfiguration managedAppConfig = view.getManagedConfig();
            String managedAppDevice = null;
            if (managedAppConfig != null) {
                managedAppDevice = managedAppConfig.getDeviceId();
            }
            // The builder's server value is taken from the store's getSharedSecret().
            MamSdkArgs.MamSdkArgsBuilder mamSdkArgsBuilder = MamSdkArgs.builder().cemServerFQDN(store.getSharedSecret());

            // User name and device token are optional. A null user name from the failed
            // user-details path, or a view with no managed configuration, simply leaves them
            // unset.
            if (userName != null) {
                mamSdkArgsBuilder.userName(userName);
            }

            if (managedAppDevice != null) {
                mamSdkArgsBuilder.deviceToken(managedAppDevice);
            }

            MamSdkArgs args = mamSdkArgsBuilder.build();

            if (gatewayConfiguration != null) {
                AppLog.debug("WPresenter", "gateway config:" + gatewayConfiguration.getDisplayName());
                AppLog.debug("WPresenter", "gateway config:" + gatewayConfiguration.getGatewayUrl());
                // The gateway configuration is assigned to the built args rather than through the
                // builder, and only when one was given.
                args.gatewayConfiguration = gatewayConfiguration;
            }

            // Feature flag keys come from the application context and the store address.
            args.ldUserKey = FeatureFlagKeys.getUserKey(CitrixApplication.getApplication());
            args.ldStoreId =  FeatureFlagKeys.getStoreId(store.getAddress());

            final MamSdk instance = MamSdk.getInstance(CitrixApplication.getApplication(), args);
            
            //configure the AML Helper below
            IStoreRepository repository = DependencyFactory.createStoreRepository();
            // OIDC settings are looked up from the stored account matching the store title. When
            // none is found, the SDK instance gets no OIDC configuration.
            OIDCConfiguration oidcConfiguration = amlHelper.getOIDCConfigurationFromAccounts(repository.getStoreInput(store.getTitle()));
            if (oidcConfiguration != null) {
                MamSdk.OidcConfig oidcConfig = MamSdk.OidcConfig.builder()
                        .clientId(oidcConfiguration.getAthenaClientID())
                        .redirectURI(oidcConfiguration.getOauthRedirectUri())
                        .build();

                instance.setOidcConfiguration(CitrixApplication.getApplication(), oidcConfig);
            }
            // End of AML Helper config section.

            // Fetch support email in a background thread and save it to preferences
            Single.create(subscriber -> WelcomePresenter.saveSupportEmail(instance, subscriber))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();

            AppLog.info("WPresenter", "MAM ready for Enrollment");
            view.setMamSdk(instance);
        }
    }

    public boolean isSmartCardEjected() {
        return this.smartCardEjected;
    }

    @Override
    public boolean isManaged() {
        // Returns PackageListCompanion.isNotWhitelisted for the application context.
        return PackageListUtils.PackageListCompanion.isNotWhitelisted(CitrixApplication.getApplication().getContext());
    }

    @Override
    public void applySsoHelper(String storeAddress, SSOHelper helper) {
        // The helper is kept for later use by fetchMamPrerequisites.
        ssoHelper = helper;
        IStoreRepository repository = DependencyFactory.createStoreRepository();
        // The stored input for the address must hold a StoreFrontStore, since the cast fails for
        // any other store type.
        ssoHelper.retrieveSsoSecret(this, (StoreFrontStore) repository.getStoreInput(storeAddress).getStore());
    }

    @Override
    public boolean isSsoEnabled() {
        // True as soon as at least one store input is saved; an empty repository means false.
        return DependencyFactory.createStoreRepository().getAllStoreInputs().size() > 0 ;
    }

    @Override
    public void updateConfig(String address, String userName, Boolean anonymousAllowed) {
        // Launches a session with the LAUNCH_SESSION use case and no password.
        this.launchSession(this.useCaseMap.get(WelcomeContract.UseCases.LAUNCH_SESSION),address,userName,null, anonymousAllowed, WelcomeContract.UseCases.LAUNCH_SESSION);
    }

    @Override
    public void resetConfig() {
        // Clearing disposes the current subscriptions but keeps the container usable, so later
        // fetches still run.
        disposables.clear();
    }

    @Override
    public void setAutoConfig(boolean smartCardEjected) {
        // Despite the method name, this only sets the smart card flag read by launchSession.
        this.smartCardEjected = smartCardEjected;
    }

    @Override
    public void applyDiscovery(String discoverServer,String  address) {
        URL url;
        try {
            // A discovery server that does not form a valid URL is reported as undetectable, and
            // no store is created.
            url = new URL(UrlUtils.withHttpsScheme(discoverServer));
        } catch (MalformedURLException e) {
            AppLog.error("WPresenter", "Create URL failed with exception:" + e.toString());
            view.onError(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER);
            return;
        }

        // The third argument is a random UUID upper-cased with Locale.ENGLISH, so the case mapping
        // does not depend on the device locale.
        WebInterfaceStore store = new WebInterfaceStore(url.toString(), url, UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
        // The temporary store is marked primary and allows anonymous access before it is launched.
        store.setPrimary(true);
        store.setAnonymousAllowed(true);

        // The raw discovery server string, not the address parameter, is passed as the launch
        // address. That string is also what the branch check in onStoreReady inspects.
        if (!handleStoreLaunch(store,discoverServer)) {
            view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
        }
    }

    @Override
    public void startAutoConfig(Context context, String email) {
        // Progress stays visible until onAutoConfigurationFound, which is the callback given to
        // the configuration service.
        showProgress();
        configurationService.configure(context, email, this::onAutoConfigurationFound);
    }

    @Override
    public void storeCredentials(final String address, String emailAddress) {
        showProgress();
        DemoRegistrationUseCase useCase = ReceiverModule.createReviewUseCase();
        // The request is built from the use case itself, the address and the email.
        SessionRequest request = ReceiverModule.createTestDriveRequest(useCase, address, emailAddress);
        useCaseRunner.execute(useCase,request,new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(ErrorResponseSimple result) {

                hideProgress();

                // As in launchSession, a response for a different address is rejected before its
                // type is checked.
                if (!result.getUserInput().equals(address)) {
                    view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                    return;
                }

                // A DEMO_REGISTRATION_SUCCESSFULL response makes the view call showConfigError().
                // Any other type is an illegal response.
                if (result.getResponseType() == ResponseType.DEMO_REGISTRATION_SUCCESSFULL) {
                    view.showConfigError();
                } else {
                    view.onError(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                }
            }

            @Override
            public void reportError(ErrorResponseSimple responseWithError) {

                hideProgress();
                // Only a non-null ErrorType is shown; otherwise the failure only hides progress.
                ErrorType error = responseWithError.getErrorType();
                if (error != null) {
                    view.onError(error);
                }
            }
        }));
    }
}
