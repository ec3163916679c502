/*
 * Builds the receiver's presenters, use cases and request objects through static factory methods,
 * and hands out activity class objects. Most presenter factories pass in the workflow returned by
 * ServiceLocator.getWorkflow() at the moment of the call and the caller's view. Several also pass
 * a map from a contract's UseCases enum to UseCase instances, created here or through
 * DependencyFactory. The class keeps no fields, so nothing is cached between calls: each call
 * builds its own presenter and its own use cases. Request factories forward their arguments to
 * constructors, except createStoreRequest, which unpacks a CredentialRequest first.
 */
package com.pelvaro.client.Receiver.injection;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.collection.ArrayMap;

import com.pelvaro.client.Receiver.contracts.FeedbackContract;
import com.pelvaro.client.Receiver.contracts.ReceiverReviewContract;
import com.pelvaro.client.Receiver.contracts.ServiceRecordContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.WelcomeContract;
import com.pelvaro.client.Receiver.contracts.AuthResultListener;
import com.pelvaro.client.Receiver.contracts.ConfigurationHandler;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.CredentialsCallback;
import com.pelvaro.client.Receiver.contracts.DocumentWriter;
import com.pelvaro.client.Receiver.contracts.DownloadView;
import com.pelvaro.client.Receiver.contracts.ErrorView;
import com.pelvaro.client.Receiver.contracts.LoadingIndicator;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.contracts.ProtocolView;
import com.pelvaro.client.Receiver.contracts.ResourceListState;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.StoreEditView;
import com.pelvaro.client.Receiver.contracts.ResourceView;
import com.pelvaro.client.Receiver.contracts.SettingsView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.contracts.StoreDetailView;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.contracts.StringNotifier;
import com.pelvaro.client.Receiver.contracts.TagsListener;
import com.pelvaro.client.Receiver.contracts.TagsView;
import com.pelvaro.client.Receiver.contracts.TextListener;
import com.pelvaro.client.Receiver.contracts.UriListener;
import com.pelvaro.client.Receiver.contracts.UrlCallback;
import com.pelvaro.client.Receiver.contracts.UrlErrorListener;
import com.pelvaro.client.Receiver.contracts.ValueListener;
import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.logger.views.SupportActivity;
import com.pelvaro.client.Receiver.presenters.AsyncRequestPresenter;
import com.pelvaro.client.Receiver.presenters.BrowserPresenter;
import com.pelvaro.client.Receiver.presenters.ResourceListPresenter;
import com.pelvaro.client.Receiver.presenters.FtaAppsLaunchPresenter;
import com.pelvaro.client.Receiver.presenters.LogDownloadPresenter;
import com.pelvaro.client.Receiver.presenters.PinnedAppsPresenter;
import com.pelvaro.client.Receiver.presenters.PreferencesPresenter;
import com.pelvaro.client.Receiver.presenters.ProtocolHandlerPresenter;
import com.pelvaro.client.Receiver.presenters.ReceiverReviewPresenter;
import com.pelvaro.client.Receiver.presenters.SelectedStoresPresenter;
import com.pelvaro.client.Receiver.presenters.ServiceRecordPresenter;
import com.pelvaro.client.Receiver.presenters.SplashPresenter;
import com.pelvaro.client.Receiver.presenters.StoreEditPresenter;
import com.pelvaro.client.Receiver.presenters.StoreListPresenter;
import com.pelvaro.client.Receiver.presenters.WelcomePresenter;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.activities.AboutActivity;
import com.pelvaro.client.Receiver.ui.activities.AddStoreActivity;
import com.pelvaro.client.Receiver.ui.activities.DemoActivity;
import com.pelvaro.client.Receiver.ui.activities.DemoFeaturesActivity;
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity;
import com.pelvaro.client.Receiver.ui.activities.NetworkFailureActivity;
import com.pelvaro.client.Receiver.ui.activities.PreferencesActivity;
import com.pelvaro.client.Receiver.ui.activities.ReRequestSecondaryTokenActivity;
import com.pelvaro.client.Receiver.ui.activities.SplashActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreListActivity;
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity;
import com.pelvaro.client.Receiver.ui.activities.WebViewActivity;
import com.pelvaro.client.Receiver.ui.activities.WelcomeActivity;
import com.pelvaro.client.Receiver.usecases.DemoRegistrationUseCase;
import com.pelvaro.client.Receiver.usecases.RequestSecondaryTokenUseCase;
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.SwitchStoreUseCase;
import com.pelvaro.client.Receiver.usecases.TestDriveUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.LogDownloader;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;

import app.detect.GatewayDetector;

import io.reactivex.disposables.CompositeDisposable;

import app.injection.CoreComponentProvider;
import app.injection.ServiceProvider;
import app.injection.UseCaseFactory;

import app.servicerecord.ServiceRecordUseCase;

import app.storeflow.ClickedStoreRequest;
import app.storeflow.ContentRequest;
import app.storeflow.CredentialRequest;
import app.storeflow.DuplicateCheckRequest;
import app.storeflow.LogFileRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ManualParamsResponse;
import app.storeflow.SessionRequest;
import app.storeflow.UserInputRequest;

import java.util.Map;

/**
 * Factory methods that wire presenters, use cases, requests and activity classes together.
 */
public class ReceiverModule {
    /**
     * Wraps the raw input string in a UserInputRequest; this method makes no check for null or
     * empty input.
     */
    public static UserInputRequest createSaasSubscription(String input) {
        return new UserInputRequest(input);
    }

    /**
     * Builds an AsyncRequestPresenter bound to the current workflow and the given settings view,
     * and exposes it to callers only through the ValueListener type.
     */
    public static ValueListener createSettingsPresenter(SettingsView settingsView) {
        return new AsyncRequestPresenter(ServiceLocator.getWorkflow(), settingsView);
    }

    /**
     * Each get...ActivityClass method returns a class literal rather than an instance, so the
     * caller decides how and when that screen is started.
     */
    public static Class<?> getReRequestSecondaryTokenActivityClass() {
        return ReRequestSecondaryTokenActivity.class;
    }

    /**
     * Only the LOG_DOWNLOADER slot is filled, so looking up any other key of
     * ReceiverReviewContract.UseCases in this map returns null.
     */
    public static TextListener createReviewPresenter(UriListener uriListener) {
        // The initial capacity is the number of enum constants, so the map would not need to grow
        // even if every key were filled.
        Map<ReceiverReviewContract.UseCases, UseCase> useCases = new ArrayMap<>(ReceiverReviewContract.UseCases.values().length);
        useCases.put(ReceiverReviewContract.UseCases.LOG_DOWNLOADER, createLogDownloaderUseCase());
        return new ReceiverReviewPresenter(ServiceLocator.getWorkflow(), uriListener, useCases);
    }

    /**
     * The object built is a DemoRegistrationUseCase; it is not placed in the review presenter's
     * map above, which holds only the log downloader.
     */
    public static DemoRegistrationUseCase createReviewUseCase() {
        return new DemoRegistrationUseCase();
    }

    /**
     * ProtocolHandlerPresenter takes only the view; unlike most presenters here, it is given no
     * workflow.
     */
    public static UrlCallback createTokenPresenter(ProtocolView protocolView) {
        return new ProtocolHandlerPresenter(protocolView);
    }

    public static Class<?> getNetworkFailureActivityClass() {
        return NetworkFailureActivity.class;
    }

    /**
     * Builds a PinnedAppsPresenter with a new ServiceProvider. The caller's CompositeDisposable is
     * passed in, so the caller holds the subscriptions and can clear them when its view goes away.
     */
    public static AuthResultListener createNetworkFailurePresenter(DownloadView downloadView, CompositeDisposable disposables) {
        return new PinnedAppsPresenter(downloadView, new ServiceProvider(), disposables);
    }

    /**
     * Returns a new LogDownloader on every call, so the review and feedback presenters each
     * receive a separate instance.
     */
    public static UseCase createLogDownloaderUseCase() {
        return new LogDownloader();
    }

    public static Class<?> getFeedbackActivityClass() {
        return FeedbackActivity.class;
    }

    /**
     * Same wiring as createReviewPresenter: one LOG_DOWNLOADER entry in a map sized to the enum.
     * The result is a LogDownloadPresenter, exposed as a StringNotifier.
     */
    public static StringNotifier createFeedbackPresenter(UrlErrorListener urlErrorListener) {
        Map<FeedbackContract.UseCases, UseCase> useCases = new ArrayMap<>(FeedbackContract.UseCases.values().length);
        useCases.put(FeedbackContract.UseCases.LOG_DOWNLOADER, createLogDownloaderUseCase());
        return new LogDownloadPresenter(ServiceLocator.getWorkflow(), urlErrorListener, useCases);
    }

    /**
     * Returns a new GatewayDetector; unlike createLogDownloaderUseCase, its result is not put into
     * the feedback presenter's map.
     */
    public static GatewayDetector createFeedbackUseCase() {
        return new GatewayDetector();
    }

    /**
     * Builds an FtaAppsLaunchPresenter from the current workflow and the given error view, exposed
     * as a CredentialsCallback.
     */
    public static CredentialsCallback createAboutPresenter(ErrorView errorView) {
        return new FtaAppsLaunchPresenter(ServiceLocator.getWorkflow(), errorView);
    }

    public static Class<?> getAddStoreActivityClass() {
        return AddStoreActivity.class;
    }

    /**
     * Pairs the input string with the Store it belongs to; neither argument is checked here.
     */
    public static ClickedStoreRequest createStoreSession(String input, Store store) {
        return new ClickedStoreRequest(input, store);
    }

    /**
     * The two flags go to the constructor in the order given. createStoreRequest later copies only
     * the input and the name from this request, not the flags.
     */
    public static CredentialRequest createAuthRequest(String userInput, String userName, boolean firstFlag, boolean secondFlag) {
        return new CredentialRequest(userInput, userName, firstFlag, secondFlag);
    }

    public static Class<?> getPreferencesActivityClass() {
        return PreferencesActivity.class;
    }

    public static Class<?> getSupportActivityClass() {
        return SupportActivity.class;
    }

    public static Class<?> getAboutActivityClass() {
        return AboutActivity.class;
    }

    public static Class<?> getWelcomeActivityClass() {
        return WelcomeActivity.class;
    }

    public static Class<?> getWebViewActivityClass() {
        return WebViewActivity.class;
    }

    public static Class<?> getSplashActivityClass() {
        return SplashActivity.class;
    }

    public static Class<?> getStoreListActivityClass() {
        return StoreListActivity.class;
    }

    public static Class<?> getDemoFeaturesActivityClass() {
        return DemoFeaturesActivity.class;
    }

    public static Class<?> getDemoActivityClass() {
        return DemoActivity.class;
    }

    public static Class<?> getStoreWebActivityClass() {
        return StoreWebActivity.class;
    }

    public static Class<?> getStoreBrowserActivityClass() {
        return StoreBrowserActivity.class;
    }

    /**
     * Builds the browser presenter for the web store view. Its map differs from the one in
     * createStoreBrowserPresenter: it adds SF_AUTHENTICATE_WEB and SF_DOWNLOAD_WEB_CONFIG, and it
     * has no PNA_UPDATE_SUBSCRIPTION, PNA_DOWNLOAD_IMAGE or SEARCH entry, so lookups of those keys
     * return null. It receives the application context and a new UseCaseFactory instead of the
     * workflow.
     */
    public static StoreBrowserPresenter getStoreWebPresenter(StoreBrowserView storeBrowserView, String input) {
        Map<StoreBrowserContract.UseCases, UseCase> useCases = new ArrayMap<>(StoreBrowserContract.UseCases.values().length);
        useCases.put(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION, DependencyFactory.createSfUpdateSubscriptionUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_AUTHENTICATE_WEB, DependencyFactory.createWebAuthenticationUseCase());
        // SF_DOWNLOAD_WEB_CONFIG is filled from DependencyFactory.createImageDownloader(). That is
        // a different factory method from createSfImageDownloader(), which fills SF_DOWNLOAD_IMAGE
        // further down.
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_WEB_CONFIG, DependencyFactory.createImageDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA, DependencyFactory.createSfIcaDownloader());
        useCases.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA, DependencyFactory.createPnaIcaDownloader());
        useCases.put(StoreBrowserContract.UseCases.LOGOFF_ALL, DependencyFactory.createLogoffAllUseCase());
        useCases.put(StoreBrowserContract.UseCases.REFRESH, DependencyFactory.createRefreshUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL, DependencyFactory.createSaasAppUrlUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST, DependencyFactory.createActiveSessionListDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE, DependencyFactory.createSfImageDownloader());
        // The context is read from the application object at the time of this call, and the input
        // string is passed through unchanged.
        return new BrowserPresenter(CitrixApplication.getApplication().getContext(), storeBrowserView, useCases, input, new UseCaseFactory());
    }

    /**
     * Builds a StoreEditPresenter for the given StoreEditView, exposed under the ResourceListState
     * type.
     */
    public static ResourceListState createStoreListPresenter(StoreEditView storeEditView) {
        return new StoreEditPresenter(ServiceLocator.getWorkflow(), storeEditView);
    }

    /**
     * Builds a StoreListPresenter on the current workflow for the given store list view, exposed
     * as StoreSelectionActions.
     */
    public static StoreSelectionActions createStorePresenter(StoreListView storeListView) {
        return new StoreListPresenter(ServiceLocator.getWorkflow(), storeListView);
    }

    /**
     * Builds the resource list presenter with eleven map entries, covering both the SF and PNA
     * variants of the subscription, image and ICA use cases. The configurationService and the
     * input string are handed straight to ResourceListPresenter.
     */
    public static ResourceView createStoreBrowserPresenter(ResourceListView resourceListView, String input, ConfigurationService configurationService) {
        Map<StoreBrowserContract.UseCases, UseCase> useCases = new ArrayMap<>(StoreBrowserContract.UseCases.values().length);
        useCases.put(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION, DependencyFactory.createSfUpdateSubscriptionUseCase());
        useCases.put(StoreBrowserContract.UseCases.PNA_UPDATE_SUBSCRIPTION, DependencyFactory.createPnaUpdateSubscriptionUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE, DependencyFactory.createSfImageDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA, DependencyFactory.createSfIcaDownloader());
        useCases.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE, DependencyFactory.createPnaImageDownloader());
        useCases.put(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA, DependencyFactory.createPnaIcaDownloader());
        useCases.put(StoreBrowserContract.UseCases.LOGOFF_ALL, DependencyFactory.createLogoffAllUseCase());
        // Search has no use case of its own.
        useCases.put(StoreBrowserContract.UseCases.SEARCH, null);
        // SEARCH above is mapped to null rather than left out, so containsKey reports it as
        // present while get still returns null for it.
        useCases.put(StoreBrowserContract.UseCases.REFRESH, DependencyFactory.createRefreshUseCase());
        useCases.put(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST, DependencyFactory.createActiveSessionListDownloader());
        useCases.put(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL, DependencyFactory.createSaasAppUrlUseCase());
        return new ResourceListPresenter(ServiceLocator.getWorkflow(), resourceListView, useCases, input, configurationService);
    }

    /**
     * Builds a SelectedStoresPresenter on the current workflow for the given TagsView, exposed as
     * TagsListener.
     */
    public static TagsListener createLogoffPresenter(TagsView tagsView) {
        return new SelectedStoresPresenter(ServiceLocator.getWorkflow(), tagsView);
    }

    /**
     * Follows the same pattern as createNetworkFailurePresenter: a new provider plus the caller's
     * disposables. Here the provider is a CoreComponentProvider and the presenter is a
     * SplashPresenter.
     */
    public static LoadingIndicator createTaskPresenter(StoreDetailView storeDetailView, CompositeDisposable disposables) {
        return new SplashPresenter(storeDetailView, new CoreComponentProvider(), disposables);
    }

    /**
     * Each call builds a new PreferencesPresenter from the application context and a new
     * preferences service obtained from CemUtils.
     */
    public static PreferencesStore createPreferencesPresenter() {
        return new PreferencesPresenter(CitrixApplication.getApplication().getContext(), CemUtils.newPreferencesService());
    }

    /**
     * The preferences presenter that the preference screens read and write settings through.
     */
    public static PreferencesStore getSharedPreferencesPresenter() {
        // Delegates to createPreferencesPresenter, so each caller gets a newly built presenter; no
        // single instance is kept here.
        return createPreferencesPresenter();
    }

    /**
     * The settings that the store browser reads, such as the launch preference.
     */
    public static PreferencesStore getSettings() {
        // Also delegates to createPreferencesPresenter. The store browser and the preference
        // screens therefore hold separate presenter objects, which both use the same application
        // context.
        return createPreferencesPresenter();
    }

    /**
     * Puts a new StoreLaunchUseCase under LAUNCH_SESSION and a new TestDriveUseCase under
     * LAUNCH_DEMO, then passes the caller's configurationService through to WelcomePresenter.
     */
    public static ConfigurationHandler createWelcomePresenter(ConfigView configView, ConfigurationService configurationService) {
        Map<WelcomeContract.UseCases, UseCase> useCases = new ArrayMap<>(WelcomeContract.UseCases.values().length);
        useCases.put(WelcomeContract.UseCases.LAUNCH_SESSION, createLaunchSessionUseCase());
        useCases.put(WelcomeContract.UseCases.LAUNCH_DEMO, createDemoUseCase());
        return new WelcomePresenter(ServiceLocator.getWorkflow(), configView, useCases, configurationService);
    }

    /**
     * Returns a new StoreLaunchUseCase; createWelcomePresenter uses it for the LAUNCH_SESSION
     * slot.
     */
    public static StoreLaunchUseCase createLaunchSessionUseCase() {
        return new StoreLaunchUseCase();
    }

    /**
     * Returns a new TestDriveUseCase; createWelcomePresenter uses it for the LAUNCH_DEMO slot.
     */
    public static TestDriveUseCase createDemoUseCase() {
        return new TestDriveUseCase();
    }

    public static SessionRequest createTestDriveRequest(UseCase useCase, String firstValue, String secondValue) {
        // The trial server address is read from the trial.server.url system property on each call,
        // with a built-in default when the property is unset. It is passed as the fourth argument
        // to DependencyFactory.createTokenTask, after the use case and the two values.
        return DependencyFactory.createTokenTask(useCase, firstValue, secondValue, System.getProperty("trial.server.url", "https://trial.vendor.example"));
    }

    /**
     * Returns a new RequestSecondaryTokenUseCase on every call.
     */
    public static RequestSecondaryTokenUseCase createDefaultUseCase() {
        return new RequestSecondaryTokenUseCase();
    }

    /**
     * The object built is a ServiceRecordUseCase; createServiceRecordPresenter installs it under
     * PARSE_SERVICE_RECORD_POPULATE_DB.
     */
    public static UseCase createNoopUseCase() {
        return new ServiceRecordUseCase();
    }

    /**
     * Wraps the given ManualParamsResponse in a LoginParamsResponse; this method does no other
     * work.
     */
    public static LoginParamsResponse createSyncTask(ManualParamsResponse manualParamsResponse) {
        return new LoginParamsResponse(manualParamsResponse);
    }

    /**
     * Wraps the input string in a LogFileRequest.
     */
    public static LogFileRequest createStringProvider(String input) {
        return new LogFileRequest(input);
    }

    /**
     * Only getUserInput() and getUserName() are copied from the credential request; its two flags
     * are not carried over. The DuplicateCheckRequest's flag comes from the third argument
     * instead. A null credentialRequest throws NullPointerException here.
     */
    public static DuplicateCheckRequest createStoreRequest(CredentialRequest credentialRequest, Store store, boolean flag) {
        return new DuplicateCheckRequest(credentialRequest.getUserInput(), credentialRequest.getUserName(), store, flag);
    }

    /**
     * Uses the three-argument DuplicateCheckRequest constructor, which takes no user name, for
     * requests that start from a URL string.
     */
    public static DuplicateCheckRequest createStoreRequestFromUrl(String input, Store store, boolean flag) {
        return new DuplicateCheckRequest(input, store, flag);
    }

    /**
     * Bundles the URI, the resolver and the input into a ContentRequest; this method itself only
     * constructs the request.
     */
    public static ContentRequest createContentQuery(Uri uri, ContentResolver contentResolver, String input) {
        return new ContentRequest(uri, contentResolver, input);
    }

    /**
     * Returns a new SwitchStoreUseCase on every call.
     */
    public static SwitchStoreUseCase createSwitchStoreUseCase() {
        return new SwitchStoreUseCase();
    }

    public static DocumentWriter createServiceRecordPresenter(AccountView accountView) {
        // A single entry is filled, so other ServiceRecordContract.UseCases keys, if the enum has
        // any, return null from this map.
        Map<ServiceRecordContract.UseCases, UseCase> useCases = new ArrayMap<>(ServiceRecordContract.UseCases.values().length);
        useCases.put(ServiceRecordContract.UseCases.PARSE_SERVICE_RECORD_POPULATE_DB, createNoopUseCase());
        return new ServiceRecordPresenter(ServiceLocator.getWorkflow(), accountView, useCases);
    }
}
