/*
 * Static factory that the rest of the client calls to get its collaborators: use cases and
 * downloaders, storefront and PNA service clients, XML document parsers, repositories, and the
 * small request objects passed from one flow step to the next. Methods that return a getInstance()
 * result or the repository companion's value do not construct anything, so any state in those
 * objects is shared by all callers. Every other method builds with new on each call. Parser
 * factories wrap whatever ServiceLocator.createXmlParser() supplies and pass its
 * XmlPullParserException on to the caller. Request builders only copy fields from an earlier
 * request into the next request type, so flows chain them in step order.
 */
package com.pelvaro.client.Receiver.injection;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.parsers.SFWebManifestParser;
import com.pelvaro.client.Receiver.repository.parsers.ClaimsPrincipalParser;
import com.pelvaro.client.Receiver.repository.parsers.LeaseServiceEndpointsParser;
import com.pelvaro.client.Receiver.repository.parsers.SessionStateParser;
import com.pelvaro.client.Receiver.repository.parsers.SfIcaLaunchParser;
import com.pelvaro.client.Receiver.repository.parsers.ClientSettingsParser;
import com.pelvaro.client.Receiver.repository.parsers.TicketResponseParser;
import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;
import com.pelvaro.client.Receiver.repository.parsers.ServicesDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.AccountDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.DiscoveryParser;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.EndPointDocumentParser;
import com.pelvaro.client.Receiver.repository.parsers.NFuseAppDataParser;
import com.pelvaro.client.Receiver.repository.parsers.PnAgentConfigParser;
import com.pelvaro.client.Receiver.repository.parsers.ResourceDocumentParser;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.ServiceEndpointRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.storage.ResourceStorage;
import com.pelvaro.client.Receiver.repository.storage.StoreCache;
import com.pelvaro.client.Receiver.repository.storage.ResourceRepositoryImpl;
import com.pelvaro.client.Receiver.repository.storage.KeyValueStore;
import com.pelvaro.client.Receiver.repository.storage.SettingsStore;
import com.pelvaro.client.Receiver.repository.storage.SettingsStorageImpl;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.DemoRegisterService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.EndPointService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IcaLaunchService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ActiveSessionListService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.CasTicketService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.DiscoveryDocumentDownloadService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IcaResourceService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ImageService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ResourceService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SaasAppUrlService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.AccountsService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SubscriptionUpdateService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebAjaxService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebAuthService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebCacheService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.WebConfigService;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.ValueHolder;
import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.PnaResourceDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.ActiveSessionResourceDocument;
import com.pelvaro.client.Receiver.shield.init.LeaseCallHomeService;
import com.pelvaro.client.Receiver.shield.init.LeasePropertiesHandler;
import com.pelvaro.client.Receiver.shield.init.LeaseServiceEndpoints;
import com.pelvaro.client.Receiver.shield.init.LeaseServiceEndpointsHandler;
import com.pelvaro.client.Receiver.usecases.downloaders.AuthDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.WebCacheDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.WebConfigDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.DiscoveryDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SaasAppDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.IcaDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.IcaDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SFTokenValidater;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaSubscriptionDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SubscriptionDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.AccountsDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ActiveSessionListDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.EndpointDocumentDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ImagesDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaConfigDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaIcaDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.RegisterDemoDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.PnaResourceDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.ResourcesDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfCasTicketDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.SfIcaResourceDownloader;
import com.pelvaro.client.Receiver.usecases.loaders.PNALoader;
import com.pelvaro.client.Receiver.usecases.loaders.StoreFrontLoader;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.CredentialPromptUseCase;
import com.pelvaro.client.Receiver.usecases.FtaEnablerUseCase;
import com.pelvaro.client.Receiver.usecases.LeaseWorkflowUseCase;
import com.pelvaro.client.Receiver.usecases.LogoffUseCase;
import com.pelvaro.client.Receiver.usecases.RefreshUseCase;

import pna.service.PnaConfigService;
import pna.service.PnaIcaLaunchService;
import pna.service.PnaIcaResourceService;
import pna.service.PnaIcaUrlService;
import pna.service.PnaResourceDocumentService;
import pna.service.PnaSubscriptionService;

import app.storeflow.SessionRequest;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.CopiedStoreRequest;
import app.storeflow.ClickedStoreRequest;
import app.storeflow.DetectedStoreRequest;
import app.storeflow.ExtendedRequest;
import app.storeflow.UserInputRequest2;
import app.storeflow.AuthenticationRequest;
import app.storeflow.DuplicateCheckRequest;
import app.storeflow.EmptyRequest;
import app.storeflow.LoadedStoreRequest;
import app.storeflow.StoreWithFlag;
import app.storeflow.UrlRequest;

import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no fields; the only shared state behind its results lies in the objects reached through
 * getInstance() and the repository companion.
 */
public class DependencyFactory {

    /**
     * Returns an EndpointDocumentDownloader, and this is the only method here that does.
     */
    public static UseCase createMediaDownloader() {
        return new EndpointDocumentDownloader();
    }

    /**
     * Returns a ClientSettingsParser, whose result type is ValueHolder; if the pull parser cannot
     * be created, XmlPullParserException reaches the caller before any parser object exists.
     */
    public static DocumentParser<ValueHolder> createStoreDocumentParser() throws XmlPullParserException {
        return new ClientSettingsParser(ServiceLocator.createXmlParser());
    }

    public static DocumentParser<EndPointDocument> createEndpointDocumentParser() throws XmlPullParserException {
        return new EndPointDocumentParser(ServiceLocator.createXmlParser());
    }

    /**
     * TicketResponseParser is the class returned, and its result type is EventHubConfig rather
     * than a ticket type.
     */
    public static DocumentParser<EventHubConfig> createCasTicketParser() throws XmlPullParserException {
        return new TicketResponseParser(ServiceLocator.createXmlParser());
    }

    /**
     * Returns StoreApi, the same interface as createStoreFrontApi, so callers can swap
     * WebConfigService and EndPointService without changing types.
     */
    public static IApiService.StoreApi createStoreWebApi() {
        return new WebConfigService();
    }

    public static IApiService.StoreApi createStoreFrontApi() {
        return new EndPointService();
    }

    /**
     * The only parser factory here that needs no pull parser, so it declares no checked exception.
     */
    public static DocumentParser<List<String>> createManifestParser() {
        return new SFWebManifestParser();
    }

    /**
     * Returns an FtaEnablerUseCase.
     */
    public static UseCase createSessionLoader() {
        return new FtaEnablerUseCase();
    }

    /**
     * Two AccountDocument parsers exist: this one wraps ServicesDocumentParser, while
     * createAccountDocumentParser wraps AccountDocumentParser. Both return the same document type,
     * so pick the factory method that matches the parser class wanted.
     */
    public static DocumentParser<AccountDocument> createAccountParser() throws XmlPullParserException {
        return new ServicesDocumentParser(ServiceLocator.createXmlParser());
    }

    /**
     * Returns the concrete IcaLaunchService type instead of an IApiService interface, so callers
     * can reach that class's own methods.
     */
    public static IcaLaunchService createStoreFrontClient() {
        return new IcaLaunchService();
    }

    /**
     * StoreFrontLoader is the storefront counterpart of the PNALoader that createPnaLoader
     * returns.
     */
    public static UseCase createStoreFrontLoader() {
        return new StoreFrontLoader();
    }

    /**
     * Delegates to the class's own accessor instead of constructing, so every caller gets whatever
     * that accessor holds.
     */
    public static LeaseCallHomeService createCallHomeService() {
        return LeaseCallHomeService.getInstance()
                ;
    }

    /**
     * IStoreRepository is served by StoreRepositoryImpl.getInstance(), not by a new object.
     */
    public static IStoreRepository createStoreRepository() {
        return StoreRepositoryImpl.getInstance();
    }

    public static LeasePropertiesHandler createPropertiesHandler() {
        return LeasePropertiesHandler.getInstance();
    }

    /**
     * Returns a WebConfigDownloader, not an ImagesDownloader; that class comes from
     * createSfImageDownloader instead.
     */
    public static UseCase createImageDownloader() {
        return new WebConfigDownloader();
    }

    /**
     * SFTokenValidater is the use case handed out for storefront authentication.
     */
    public static UseCase createStoreFrontAuthUseCase() {
        return new SFTokenValidater();
    }

    /**
     * Like createPropertiesHandler and createCallHomeService, this returns a getInstance() result,
     * while the lease parser and lease workflow factories build new objects.
     */
    public static LeaseServiceEndpointsHandler createEndpointsHandler() {
        return LeaseServiceEndpointsHandler.getInstance();
    }

    /**
     * SessionStateParser is the class returned, and its result is an
     * ActiveSessionResourceDocument.
     */
    public static DocumentParser<ActiveSessionResourceDocument> createUserParser() throws XmlPullParserException {
        return new SessionStateParser(ServiceLocator.createXmlParser());
    }

    /**
     * ClaimsPrincipalParser produces a single String rather than a document object.
     */
    public static DocumentParser<String> createStringParser() throws XmlPullParserException {
        return new ClaimsPrincipalParser(ServiceLocator.createXmlParser());
    }

    public static UseCase createLeaseWorkflowUseCase() {
        return new LeaseWorkflowUseCase();
    }

    /**
     * Same class as getAccountService; each of the two names yields its own new AccountsService.
     */
    public static IApiService.StoreApi createAccountsApi() {
        return new AccountsService();
    }

    /**
     * A new LeaseServiceEndpointsParser is made on each call around a pull parser from
     * ServiceLocator.
     */
    public static DocumentParser<LeaseServiceEndpoints> getLeasingServiceEndpointsParser() throws XmlPullParserException {
        return new LeaseServiceEndpointsParser(ServiceLocator.createXmlParser());
    }

    /**
     * LogoffUseCase is the only logoff use case this factory offers.
     */
    public static UseCase createLogoffAllUseCase() {
        return new LogoffUseCase();
    }

    /**
     * StoreCache is reached through its own getInstance(), not built here.
     */
    public static StoreCache createStorage() {
        return StoreCache.getInstance();
    }

    /**
     * PnaConfigDownloader pairs with the PnaConfigService from createPnaConfigApi and the
     * PnAgentConfigParser from createPnaConfigParser, all three typed for PNA configuration.
     */
    public static UseCase createPnaConfigDownloader() {
        return new PnaConfigDownloader();
    }

    public static IApiService.StoreApi createPnaConfigApi() {
        return new PnaConfigService();
    }

    /**
     * ResourceStorage is served by ResourceRepositoryImpl.getInstance().
     */
    public static ResourceStorage getResourceStorage() {
        return ResourceRepositoryImpl.getInstance();
    }

    /**
     * Same class as createPnaLaunchDownloader; each call builds a separate PnaIcaDownloader.
     */
    public static UseCase createPnaIcaDownloader() {
        return new PnaIcaDownloader();
    }

    /**
     * One of three PNA ICA ResourceApi factories (this one, createPnaIcaRedirectApi,
     * createPnaIcaTitleApi); they share an interface, so the method name alone picks
     * PnaIcaLaunchService, PnaIcaResourceService or PnaIcaUrlService.
     */
    public static IApiService.ResourceApi createPnaIcaResourceApi() {
        return new PnaIcaLaunchService();
    }

    public static UseCase createActiveSessionListDownloader() {
        return new ActiveSessionListDownloader();
    }

    /**
     * CasTicketService is the StoreApi side; SfCasTicketDownloader from the next method is the use
     * case side.
     */
    public static IApiService.StoreApi createCasTicketApi() {
        return new CasTicketService();
    }

    public static UseCase createCasTicketDownloader() {
        return new SfCasTicketDownloader();
    }

    /**
     * Returns PnaIcaResourceService, distinct from the launch and URL services above.
     */
    public static IApiService.ResourceApi createPnaIcaRedirectApi() {
        return new PnaIcaResourceService();
    }

    /**
     * A PNA store's icons come inside its application data (NFuseAppDataParser decodes them), so
     * its images are had by loading that document again.
     */
    public static UseCase createPnaImageDownloader() {
        return new PnaResourceDownloader();
    }

    /**
     * Same class as createPnaImageDownloader, built anew on each call.
     */
    public static UseCase createPnaResourcesDownloader() {
        return new PnaResourceDownloader();
    }

    /**
     * Returns PnaIcaUrlService, the third PNA ICA ResourceApi.
     */
    public static IApiService.ResourceApi createPnaIcaTitleApi() {
        return new PnaIcaUrlService();
    }

    /**
     * PNALoader is the PNA counterpart of the StoreFrontLoader returned by createStoreFrontLoader.
     */
    public static UseCase createPnaLoader() {
        return new PNALoader();
    }

    /**
     * NFuseAppDataParser is what produces a PnaResourceDocument.
     */
    public static DocumentParser<PnaResourceDocument> createPnaResourceDocumentParser() throws XmlPullParserException {
        return new NFuseAppDataParser(ServiceLocator.createXmlParser());
    }

    public static IApiService.ResourceApi createPnaResourceApi() {
        return new PnaResourceDocumentService();
    }

    /**
     * The PNA subscription use case is PnaSubscriptionDownloader; the storefront counterpart,
     * SubscriptionDownloader, comes from createSfUpdateSubscriptionUseCase.
     */
    public static UseCase createPnaUpdateSubscriptionUseCase() {
        return new PnaSubscriptionDownloader();
    }

    public static IApiService.ResourceApi createPnaSubscriptionService() {
        return new PnaSubscriptionService();
    }

    public static UseCase createSfIcaResourceDownloader() {
        return new SfIcaResourceDownloader();
    }

    /**
     * PnAgentConfigParser yields the PNAConfig document.
     */
    public static DocumentParser<PNAConfig> createPnaConfigParser() throws XmlPullParserException {
        return new PnAgentConfigParser(ServiceLocator.createXmlParser());
    }

    /**
     * SfIcaLaunchParser yields an SFICADocument.
     */
    public static DocumentParser<SFICADocument> createSficaParser() throws XmlPullParserException {
        return new SfIcaLaunchParser(ServiceLocator.createXmlParser());
    }

    public static UseCase createAccountsDocumentDownloader() {
        return new AccountsDocumentDownloader();
    }

    /**
     * Same class as createIcaApi; both build a new IcaResourceService.
     */
    public static IApiService.ResourceApi createSfIcaResourceApi() {
        return new IcaResourceService();
    }

    /**
     * RegisterDemoDownloader pairs with the DemoRegisterService from createDemoApi, the only
     * DemoApi factory here.
     */
    public static UseCase createDemoTokenLoader() {
        return new RegisterDemoDownloader();
    }

    public static IApiService.DemoApi createDemoApi() {
        return new DemoRegisterService();
    }

    /**
     * Reads CitrixApplication.getApplication().getContext() at call time and hands it to
     * CredentialPromptUseCase; a null application at that moment ends in a NullPointerException
     * before the use case exists.
     */
    public static UseCase createCitrixTask() {
        return new CredentialPromptUseCase(CitrixApplication.getApplication().getContext());
    }

    /**
     * Same class as createPnaIcaDownloader.
     */
    public static UseCase createPnaLaunchDownloader() {
        return new PnaIcaDownloader();
    }

    public static DocumentParser<AccountDocument> createAccountsParser() throws XmlPullParserException {
        return new AccountDocumentParser(ServiceLocator.createXmlParser());
    }

    /**
     * Builds through createAuthRequest and then stores retryCount as given, with no range check;
     * requests built by createAuthRequest alone keep whatever default AuthenticationRequest sets.
     */
    public static AuthenticationRequest createIndexedAuthRequest(AuthType authType, LoadedStoreRequest loadedRequest, int retryCount) {
        AuthenticationRequest request = createAuthRequest(authType, loadedRequest);
        request.setRetryCount(retryCount);
        return  request;
    }

    public static IApiService.StoreApi createActiveSessionListApi() {
        return new ActiveSessionListService();
    }

    public static UseCase createWebAuthenticationUseCase() {
        return new AuthDownloader();
    }

    /**
     * Copies the user input and the loaded store out of loadedRequest; a null loadedRequest throws
     * NullPointerException here.
     */
    public static AuthenticationRequest createAuthRequest(AuthType authType, LoadedStoreRequest loadedRequest) {
        return createAuthRequestFor(authType, loadedRequest.getUserInput(), loadedRequest.getLoadedStore());
    }

    /**
     * Both auth builders above funnel into this one, so any change to how an AuthenticationRequest
     * is formed belongs here.
     */
    public static AuthenticationRequest createAuthRequestFor(AuthType authType, String input, Store store) {
        return new AuthenticationRequest(authType, input, store);
    }

    /**
     * Arguments run username, domain, password, unlike createSessionRequest (username, password,
     * domain); all three are Strings, so a swapped order still compiles.
     */
    public static SessionRequest createTokenTask(UseCase useCase, String username, String domain, String password) {
        return new SessionRequest(useCase, username, domain, password);
    }

    /**
     * Pairs a store with a boolean; the same required flag is also taken by
     * createStoreTaskWithFlag.
     */
    public static StoreWithFlag createStoreRequest(Store store, boolean required) {
        return new StoreWithFlag(store, required);
    }


    public static UseCase createSfIcaDownloader() {
        return new IcaDownloader();
    }

    /**
     * Only the user input is taken from duplicateCheckRequest; the store always comes from the
     * second argument.
     */
    public static LoadedStoreRequest createRequestFromOptions(DuplicateCheckRequest duplicateCheckRequest, Store store) {
        return new LoadedStoreRequest(duplicateCheckRequest.getUserInput(), store);
    }

    /**
     * IcaDocumentDownloader is distinct from the IcaDownloader returned by createSfIcaDownloader.
     */
    public static UseCase createIcaDocumentDownloader() {
        return new IcaDocumentDownloader();
    }

    public static UseCase createSaasAppUrlUseCase() {
        return new SaasAppDownloader();
    }

    public static UseCase createSfUpdateSubscriptionUseCase() {
        return new SubscriptionDownloader();
    }

    /**
     * As in createRequestFromOptions, clicked contributes only its user input and the store
     * argument supplies the store.
     */
    public static LoadedStoreRequest createRequestFromConfig(ClickedStoreRequest clicked, Store store) {
        return new LoadedStoreRequest(clicked.getUserInput(), store);
    }

    /**
     * The plain form of the two builders above, for callers that already hold the input string.
     */
    public static LoadedStoreRequest createRequestForStore(String userInput, Store store) {
        return new LoadedStoreRequest(userInput, store);
    }

    public static UseCase createStoreResourcesDownloader() {
        return new ResourcesDownloader();
    }

    public static DocumentParser<SFResourceDocument> createResourceParser() throws XmlPullParserException {
        return new ResourceDocumentParser(ServiceLocator.createXmlParser());
    }

    /**
     * Returns a new EmptyRequest each time; nothing is cached.
     */
    public static EmptyRequest createRequestBuilder() {
        return new EmptyRequest();
    }

    public static IApiService.ResourceApi createImagesApi() {
        return new ImageService();
    }

    public static UseCase createSfImageDownloader() {
        return new ImagesDownloader();
    }

    public static IApiService.StoreApi createWebAuthApi() {
        return new WebAuthService();
    }

    public static IApiService.ResourceApi createResourceWebApi() {
        return new WebCacheService();
    }

    /**
     * DiscoveryDocumentDownloadService is the StoreApi paired with the DiscoveryParser and
     * DiscoveryDocumentDownloader below.
     */
    public static IApiService.StoreApi createStoreApi() {
        return new DiscoveryDocumentDownloadService();
    }

    public static UseCase createCacheDownloader() {
        return new WebCacheDownloader();
    }

    /**
     * DiscoveryParser produces the DiscoveryDocument.
     */
    public static DocumentParser<DiscoveryDocument> createCatalogParser() throws XmlPullParserException {
        return new DiscoveryParser(ServiceLocator.createXmlParser());
    }

    /**
     * Returns a DiscoveryDocumentDownloader; nothing about retrying is added here.
     */
    public static UseCase createRetryDownloader() {
        return new DiscoveryDocumentDownloader();
    }

    /**
     * Arguments run username, password, domain, unlike createTokenTask; all are Strings, so a
     * swapped order is not caught by the compiler.
     */
    public static ExtendedRequest createSessionRequest(UserInputRequest2 request, String username, String password, String domain) {
        return new ExtendedRequest(request, username, password, domain);
    }

    public static IApiService.AjaxApi createAjaxApi() {
        return  new WebAjaxService();
    }

    public static IApiService.ResourceApi createResourcesApi() {
        return new ResourceService();
    }

    public static IApiService.ResourceApi createSaasAppApi() {
        return new SaasAppUrlService();
    }

    public static IApiService.ResourceApi createSubscriptionApi() {
        return new SubscriptionUpdateService();
    }

    /**
     * Both this and createCopiedStoreRequest wrap the same UserInputRequest2 and differ only in
     * the class returned.
     */
    public static ResolvedStoreRequest createResolvedStoreRequest(UserInputRequest2 request) {
        return new ResolvedStoreRequest(request);
    }
    public static CopiedStoreRequest createCopiedStoreRequest(UserInputRequest2 request) {
        return new CopiedStoreRequest(request);
    }

    /**
     * Three-argument constructor; createStoreTaskWithFlag adds the required flag, and the two
     * FromCredentials variants take the input from a UrlRequest.
     */
    public static UserInputRequest2 createStoreTask(UseCase useCase, String input, Store store) {
        return new UserInputRequest2(useCase, input, store);
    }

    /**
     * Only the input comes from request; the store comes from the argument.
     */
    public static UserInputRequest2 createStoreTaskFromCredentials(UseCase useCase, UrlRequest request, Store store) {
        return createStoreTask(useCase, request.getUserInput(), store);
    }

    /**
     * Both the input and the store come from the loaded request.
     */
    public static UserInputRequest2 createStoreTaskFromRequest(UseCase useCase, LoadedStoreRequest request) {
        return createStoreTask(useCase, request.getUserInput(), request.getLoadedStore());
    }

    public static UserInputRequest2 createStoreTaskWithFlag(UseCase useCase, String input, Store store, boolean required) {
        return new UserInputRequest2(useCase, input, store, required);
    }

    /**
     * Same as createStoreTaskFromCredentials but with the required flag passed through.
     */
    public static UserInputRequest2 createStoreTaskFromCredentialsFlag(UseCase useCase, UrlRequest request, Store store, boolean required) {
        return createStoreTaskWithFlag(useCase, request.getUserInput(), store, required);
    }

    /**
     * Reached through ServiceEndpointRepository's Kotlin companion object, which is why the Java
     * call names Companion explicitly.
     */
    public static KeyValueStore getStorageInstance() {
        return ServiceEndpointRepository.Companion.getRepository();
    }

    /**
     * SettingsStore is served by SettingsStorageImpl.getInstance().
     */
    public static SettingsStore getDatabaseStore() {
        return SettingsStorageImpl.getInstance();
    }

    public static DetectedStoreRequest createDetectedStoreRequest(String string, Store store) {
        return new DetectedStoreRequest(string, store);
    }

    public static UseCase createRefreshUseCase() {
        return new RefreshUseCase();
    }

    /**
     * Same class as createSfIcaResourceApi.
     */
    public static IApiService.ResourceApi createIcaApi() {
        return new IcaResourceService();
    }

    /**
     * Same class as createAccountsApi.
     */
    public static IApiService.StoreApi getAccountService() {
        return new AccountsService();
    }

}
