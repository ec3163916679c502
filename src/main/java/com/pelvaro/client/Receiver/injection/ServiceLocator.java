/*
 * A static lookup point for the app's services and request objects, so callers depend on these
 * methods instead of on concrete classes. Most getters hand back a target's getInstance result,
 * while the create methods build new objects; several calls are passed to DependencyFactory.
 * Method names and return types differ in several places, for example getCertificateManager
 * returns the HdxSessionLauncher singleton, so go by the declared type. It also builds
 * namespace-aware XML pull parsers.
 */
package com.pelvaro.client.Receiver.injection;

import com.pelvaro.client.Receiver.repository.authMan.AuthDependencies;
import com.pelvaro.client.Receiver.repository.authMan.AuthManProvider;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.api.ConnectionLeaseServiceApi;
import com.pelvaro.client.Receiver.repository.storage.CachedFileStore;
import com.pelvaro.client.Receiver.repository.storage.FileWebCache;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.shield.init.AccountDocumentRefreshService;
import com.pelvaro.client.Receiver.shield.init.LeaseCallHomeWorkerService;
import com.pelvaro.client.Receiver.shield.init.LeaseEndpointService;
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesScheduler;
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesService;
import com.pelvaro.client.Receiver.shield.utils.CallHomePayloadBuilder;
import com.pelvaro.client.Receiver.shield.utils.LeasePropertiesUtils;
import com.pelvaro.client.Receiver.shield.utils.LeaseUtils;
import com.pelvaro.client.Receiver.usecases.ManageStoreUseCase;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.ThreadExecutor;
import com.pelvaro.client.Receiver.usecases.ThreadHandlerExecutor;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AjaxQueueHandler;

import app.auth.CredentialCallback;
import app.certs.CertValidatorFactory;
import app.detect.StoreDetectionFactory;
import app.injection.StoreFactory;
import app.launch.HdxSessionLauncher;
import app.launch.MultiWindowHandler;
import app.launch.SessionLauncher;
import app.launch.UrlLauncher;
import app.storeflow.CredentialRequest;
import app.storeflow.EmptyRequest;
import app.storeflow.ExtendedRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.UserInputRequest2;
import com.pelvaro.client.Receiver.repository.stores.Store;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ServiceLocator {

    public static CredentialCallback getAuthService() {
        // The AuthDependencies singleton, typed as its CredentialCallback interface.
        return AuthDependencies.getInstance();
    }

    public static AccountDocumentRefreshService getAccountDocumentRefreshService() {
        return AccountDocumentRefreshService.getInstance();
    }

    public static AjaxQueueHandler getUtilities() {
        return AjaxQueueHandler.getInstance();
    }

    public static AuthManService getAuthRepository() {
        // The AuthManProvider singleton, exposed through the AuthManService type.
        return AuthManProvider.getInstance();
    }

    public static CallHomePayloadBuilder getShieldUtils() {
        return CallHomePayloadBuilder.getInstance();
    }

    public static StoreFactory createInfoHolder() {
        // A new StoreFactory on every call; nothing here caches it.
        return new StoreFactory();
    }

    public static ConnectionLeaseServiceApi getLeaseApi() {
        return ConnectionLeaseServiceApi.getInstance();
    }

    public static UseCase<CredentialRequest, LoginParamsResponse> createUseCase() {
        // A new StoreDetectionFactory per call, typed as a use case that turns a credential
        // request into login parameters.
        return new StoreDetectionFactory();
    }

    public static SessionLauncher getCertificateManager() {
        // The same HdxSessionLauncher singleton that getCertManager returns, seen here as a
        // SessionLauncher.
        return HdxSessionLauncher.getInstance();
    }

    public static LeaseCallHomeWorkerService getShieldInit() {
        return LeaseCallHomeWorkerService.getInstance();
    }

    public static LeaseEndpointService getLeaseEndpointService() {
        return LeaseEndpointService.getInstance();
    }

    public static LeasePropertiesService getLeasePropertiesService() {
        return LeasePropertiesService.getInstance();
    }

    public static LeasePropertiesUtils getLeasePropertiesUtils() {
        return LeasePropertiesUtils.getInstance();
    }

    public static LeasePropertiesScheduler getShieldInitHelper() {
        return LeasePropertiesScheduler.getInstance();
    }

    public static LeaseUtils getShieldUtilsHelper() {
        return LeaseUtils.getInstance();
    }

    public static IStoreRepository getStoreRepository() {
        // Passed to DependencyFactory, which decides whether each call gets a new repository.
        return DependencyFactory.createStoreRepository();
    }

    /**
     * Runs the lease workflow of a StoreFront store: endpoints, properties and call-home.
     */
    public static UseCase getLeaseInitUseCase() {
        return DependencyFactory.createLeaseWorkflowUseCase();
    }

    public static UseCase getCasTokenUseCase() {
        return DependencyFactory.createCasTicketDownloader();
    }

    public static UseCase getDiscoveryUseCase() {
        return DependencyFactory.createRetryDownloader();
    }

    public static UseCase getEndpointUseCase() {
        return DependencyFactory.createMediaDownloader();
    }

    public static UseCase createRequest() {
        // A new ManageStoreUseCase on every call.
        return new ManageStoreUseCase();
    }

    public static MultiWindowHandler getCertManager() {
        // The same object as getCertificateManager, typed as a MultiWindowHandler.
        return HdxSessionLauncher.getInstance();
    }

    /**
     * Unlike getCertificateManager, this returns the UrlLauncher singleton, although both are
     * typed as SessionLauncher.
     */
    public static SessionLauncher getCertificateFactory() { return UrlLauncher.getInstance(); }

    public static QueueHandler getQueueHandler() { return QueueHandler.getInstance(); }

    /** A store request: the use case to run, the store's user input and the store. */
    public static UserInputRequest2 createStoreRequest(UseCase useCase, String userInput, Store store) {
        return DependencyFactory.createStoreTask(useCase, userInput, store);
    }

    /** A resource request built on a store request; the caller sets its resource. */
    public static ResolvedStoreRequest createResourceRequest(UserInputRequest2 request) {
        return DependencyFactory.createResolvedStoreRequest(request);
    }

    /** An ajax request of a store page: its method (GET, HEAD or POST), URL and callback id. */
    public static ExtendedRequest createAjaxRequest(UserInputRequest2 request, String url, String method, String callbackId) {
        // The argument order changes here: the constructor takes the method before the URL, the
        // reverse of this method's parameters.
        return new ExtendedRequest(request, method, url, callbackId);
    }

    /** The request of the log-off-all use case, which needs no store. */
    public static EmptyRequest createLogoffRequest() {
        return DependencyFactory.createRequestBuilder();
    }

    public static UseCaseHandler createWorkflow(ThreadExecutor threadExecutor) {
        // Wraps the given executor through UseCaseHandler.create; getWorkflow returns
        // UseCaseHandler.getInstance() instead.
        return UseCaseHandler.create(threadExecutor);
    }

    public static CertValidatorFactory getTokenCache() {
        // The CertValidatorFactory singleton, returned under the getTokenCache name.
        return CertValidatorFactory.getInstance();
    }

    public static UseCaseHandler getWorkflow() {
        return UseCaseHandler.getInstance();
    }

    public static ThreadExecutor createRequestSource() {
        // A new ThreadHandlerExecutor on every call; it matches the ThreadExecutor parameter of
        // createWorkflow.
        return new ThreadHandlerExecutor();
    }

    public static CachedFileStore getStorage() {
        // The FileWebCache singleton, exposed as a CachedFileStore.
        return FileWebCache.getInstance();
    }

    public static XmlPullParser createXmlParser() throws XmlPullParserException {
        // A new factory and a new parser on each call, so parsers are not shared between callers.
        return createParserFactory().newPullParser();
    }

    private static XmlPullParserFactory createParserFactory() throws XmlPullParserException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        // Must be set on the factory before newPullParser, so that the parser it creates reports
        // namespaces and namespace-aware names.
        parserFactory.setNamespaceAware(true);
        return parserFactory;
    }
}
