/*
 * Resolves a store the user clicked into a loaded store and reports it to the use-case callback as
 * a SwitchStoreResponse. executeUseCase first runs checkDiscoveryUrlChange, which, for StoreFront
 * stores with the geo feature flag on, asks a gateway detector whether the discovery address moved
 * and blocks on a latch for up to 30 seconds. It then either returns the repository's saved store
 * or routes by store type to a PNA config download, a welcome launch, the StoreFront loader, or a
 * beacon check that ends in fetchStoreConfig. The nested use cases all run through one handler and
 * report back through notifySuccess or notifyError, which read the current request.
 * storeUrlChanged and discoveryFailed are reset at the start of each run and written from the
 * callbacks.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ClientFactory;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.util.AddressUtil;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.DnsSrvUtils;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;

import analytics.AnalyticsTracker;
import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.cookie.HttpGetRequest;
import app.detect.GatewayDetector;
import app.featureflag.FeatureFlags;
import app.storeflow.ClickedStoreRequest;
import app.storeflow.CredentialRequest;
import app.storeflow.DuplicateCheckRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.LoadedStoreRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ManualParamsResponse;
import app.storeflow.Response;
import app.storeflow.StoreParamsResponse;
import app.storeflow.StoreSelectionResponse;
import app.storeflow.SwitchStoreResponse;
import app.storeflow.UrlRequest;
import app.storeflow.UserInputRequest2;

import java.net.URI;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.xbill.DNS.TextParseException;

/**
 * Takes a ClickedStoreRequest carrying the user's typed address and the clicked store, and answers
 * with a SwitchStoreResponse.
 */
public class SwitchStoreUseCase extends UseCase<ClickedStoreRequest, SwitchStoreResponse>
{
    private static final String TAG = "SwitchStore";

    /**
     * Fetched once when the instance is built; every nested use case in this class is dispatched
     * through it.
     */
    UseCaseHandler useCaseHandler = ServiceLocator.getWorkflow();
    /**
     * Set only by the discovery callback when the gateway label is not found in the saved address.
     * When true, the saved store is not reused, StoreFront stores go to the welcome launch, and
     * successful responses are marked as switched.
     */
    boolean storeUrlChanged;
    /**
     * Set when the discovery check has already reported an error, so executeUseCase stops there.
     */
    private volatile boolean discoveryFailed;
    /**
     * Count of one, released by either discovery callback so the wait in checkDiscoveryUrlChange
     * can end before its 30 second limit.
     */
    private final CountDownLatch discoveryLatch = new CountDownLatch( 1 );

    /**
     * Receives the StoreFront loader's result for aggregated stores started in
     * loadStoreFromStoreFront.
     */
    private final UnhandledResponseCallback storeCallback =
        new UnhandledResponseCallback()
        {
            @Override
            public void handleResponse( final StoreSelectionResponse response )
            {
                // A response whose user input differs from this request's is reported as an
                // invalid response instead of being loaded.
                if( !response.getUserInput().equals( getRequest().getUserInput() ) )
                {
                    notifyError( ErrorType.ERROR_MSTORE_INVALID_RESPONSE );
                }
                else if( response.getResponseType() == ResponseType.STORE_LOADED )
                {
                    notifySuccess( response.getStore() );
                }
                else
                {
                    notifyError( ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT );
                }
            }

            @Override
            public void reportError( final StoreSelectionResponse response )
            {
                notifyError( response.getError() );
            }
        };

    /**
     * Receives the PNA config download started from the CITRIX_PNA case of executeUseCase.
     */
    private final UnhandledResponseCallback pnaCallback =
        new UnhandledResponseCallback()
        {
            @Override
            public void handleResponse( final Response response )
            {
                if( response.getResponseType() == ResponseType.PNA_CONFIG_FOUND )
                {
                    // Reads the store back from the repository after the download; the cast below
                    // assumes that store is a PnaStore and throws ClassCastException otherwise.
                    IStoreRepository.StoreInput storeInput =
                        DependencyFactory.createStoreRepository().createStoreInput( response.getUserInput(), getRequest().getClickedStore() );
                    if( storeInput != null && (( PnaStore )storeInput.getStore() ).hasRequest() )
                    {
                        notifySuccess( storeInput.getStore() );
                    }
                    else
                    {
                        // When the repository has no store, or its PnaStore has no request, the
                        // clicked store is sent through fetchStoreConfig instead.
                        fetchStoreConfig( new IStoreRepository.StoreInput( response.getUserInput(), getRequest().getClickedStore() ) );
                    }
                }
                else
                {
                    notifyError( ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT );
                }
            }

            @Override
            public void reportError( StoreSelectionResponse response )
            {
                notifyError( response.getError() );
            }

            @Override
            public void reportError( ErrorResponseWithDetails response )
            {
                ErrorType errorType = response.getErrorType();
                // A null error type sends nothing, so the caller gets no response on this path;
                // the same holds for the other reportError overloads below that check for null.
                if( errorType != null )
                {
                    notifyError( errorType );
                }
            }

            @Override
            public void reportError( Response response )
            {
                ErrorType errorType = response.getErrorType();
                if( errorType != null )
                {
                    notifyError( errorType );
                }
            }
        };

    /**
     * Pairs the error with the current request's user input so the caller can match the failure to
     * the address it asked about.
     */
    private void notifyError( ErrorType errorType )
    {
        SwitchStoreResponse response = new SwitchStoreResponse( errorType, getRequest().getUserInput() );
        getUseCaseCallback().onError( response );
    }

    /**
     * Always reports STORE_LOADED with no error; the switched flag is set only after the discovery
     * check found a changed URL.
     */
    private void notifySuccess ( Store store )
    {
        SwitchStoreResponse response = new SwitchStoreResponse( ResponseType.STORE_LOADED, null, getRequest().getUserInput() );
        if( storeUrlChanged )
        {
            response.setSwitched( true );
        }
        response.setStore( store );
        getUseCaseCallback().onSuccess( response );
    }

    /**
     * Decides whether the store's gateway is mandatory, then passes it to fetchStoreConfig exactly
     * once on every path. Example: no beacons and two gateways gives mandatory true; no beacons
     * and no gateways leaves the flag as it was.
     */
    private void checkBeacons( IStoreRepository.StoreInput storeInput )
    {
        List< Beacon > beacons = storeInput.getStore().getBeacons();

        if( (beacons == null) || (beacons.size() == 0) )
        {
            AppLog.info( TAG, "There are no beacons for CitrixStoreFront :" + storeInput.getStore().toString() );

            List< Gateway > gateways = storeInput.getStore().getGateways();

            if( (gateways == null) || (gateways.size() == 0) )
            {
                fetchStoreConfig( storeInput );
            }
            else
            {
                storeInput.getStore().setMandatory( true );
                fetchStoreConfig( storeInput );
            }
        }
        else
        {
            // Try each internal beacon; if one is reachable, the gateway is not mandatory
            for( Beacon beacon : beacons )
            {
                if( beacon.getType() == Beacon.BeaconType.INTERNAL )
                {
                    AMParams.AMLoginOptions amLoginOptions = new AMParams.AMLoginOptions();
                    amLoginOptions.setStoreId( storeInput.getStore().getTitle() );
                    AuthManService authManService = ServiceLocator.getAuthRepository();

                    try
                    {
                        // A beacon URL that cannot become a URI is skipped rather than ending the
                        // whole check.
                        URI beaconUri = UrlUtils.toUri( beacon.getUrl().toString() );
                        if( beaconUri == null )
                        {
                            AppLog.info( TAG, "URL to URI failed, will try the next beacon, failed Beacon:" + beacon.toString() );
                            continue;
                        }

                        HttpGetRequest beaconGetRequest = new HttpGetRequest( beaconUri );
                        HttpUtil.setCommonGetHeaders( beaconGetRequest );
                        HttpUtil.setAcceptHeader( beaconGetRequest, HttpUtil.AcceptHeaderType.ACCEPT_ALL );

                        // A false result moves on to the next beacon; the first true result clears
                        // the mandatory flag and ends the method.
                        if( !authManService.isAmlRequired( amLoginOptions, beaconGetRequest ) )
                        {
                            AppLog.info( TAG, "Unable to reach beacon through am. Beacon: " + beacon.toString() );
                            continue;
                        }
                        else
                        {
                            storeInput.getStore().setMandatory( false );
                            fetchStoreConfig( storeInput );
                            return;
                        }
                    }
                    catch( AMException e )
                    {
                        AppLog.error( TAG, AppLog.getStackTrace( e ) );
                        AppLog.info( TAG, "Unable to reach beacon through am. Exception printed. Beacon: " + beacon.toString() );
                    }
                }
            }

            // Reached when no internal beacon gave a true result; the gateway then becomes
            // mandatory if the store lists any, otherwise the flag is left unchanged.
            if( (storeInput.getStore().getGateways() != null) && storeInput.getStore().getGateways().size() != 0 )
            {
                storeInput.getStore().setMandatory( true );
            }

            fetchStoreConfig( storeInput );
        }
    }

    /**
     * Used for aggregated StoreFront stores: records usage by address, starts analytics tracking
     * only in the European Union region, then runs the StoreFront loader with storeCallback.
     */
    private void loadStoreFromStoreFront()
    {
        FeatureFlags.getInstance().recordStoreUsage( CitrixApplication.getApplication().getAppContext(), getRequest().getClickedStore().getAddress() );

        if( AndroidUtil.isEuropeanUnionRegion() )
        {
            AnalyticsTracker.getInstance().startTracking( CitrixApplication.getApplication().getAppContext() );
        }
        LoadedStoreRequest loadedStoreRequest = DependencyFactory.createRequestFromConfig(
            getRequest(), getRequest().getClickedStore() );
        UseCase< LoadedStoreRequest, StoreSelectionResponse > useCase =
            DependencyFactory.createStoreFrontLoader();
        useCaseHandler.execute( useCase, loadedStoreRequest, new ResponseDispatcher<>( storeCallback ) );
        // Saved right after the loader is handed to the handler, regardless of whether loading
        // later succeeds.
        FeatureFlags.getInstance().setLastStoreTitle( getRequest().getClickedStore().getTitle() );
    }

    /**
     * Builds a request from the input's address and store with the flag false and runs it through
     * the handler. The result's store map is then searched for a primary store, so which store
     * counts as first depends on the map's iteration order.
     */
    private void fetchStoreConfig( final IStoreRepository.StoreInput storeInput )
    {
        UseCase< DuplicateCheckRequest, ManualParamsResponse > useCase = ServiceLocator.createRequest();
        DuplicateCheckRequest request = ReceiverModule.createStoreRequestFromUrl( storeInput.getUserInput(), storeInput.getStore(), false );

        useCaseHandler.execute( useCase, request, new ResponseDispatcher<>( new UnhandledResponseCallback()
        {
            @Override
            public void handleResponse( ManualParamsResponse response )
            {
                Store store = response.getStore();
                AppLog.info( TAG, "ManageStore Request succeeded. :" + response.toString() );
                DependencyFactory.createStoreRepository();

                // Only the first primary store is reported; if none is primary, an invalid result
                // error is sent.
                for( Store configStore : store.getStoresByKey().values() )
                {
                    if( configStore.isPrimary() )
                    {
                        AppLog.info( TAG, configStore.toString() );
                        notifySuccess( configStore );
                        return;
                    }
                }
                notifyError( ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT );
            }
            @Override
            public void reportError( ManualParamsResponse response )
            {
                ErrorType errorType = response.getError();
                if( errorType != null )
                {
                    notifyError( errorType );
                }
            }

            @Override
            public void reportError( LoginParamsResponse response )
            {
                ErrorType errorType = response.getError();
                if( errorType != null )
                {
                    notifyError( errorType );
                }
            }

            @Override
            public void reportError( ErrorResponseWithDetails response )
            {
                ErrorType errorType = response.getErrorType();
                if( errorType != null )
                {
                    notifyError( errorType );
                }
            }

            @Override
            public void reportError( Response response )
            {
                ErrorType errorType = response.getErrorType();
                if( errorType != null )
                {
                    notifyError( errorType );
                }
            }
        }) );
    }

    /**
     * Starts a session launch for the user's address with no extra credential and the store's
     * secure setting. The result is accepted only if it comes back for the same address with
     * STORE_LOADED.
     */
    private void launchWelcome( final IStoreRepository.StoreInput storeInput )
    {
        final String address = storeInput.getUserInput();
        StoreLaunchUseCase launchWelcome =
            ReceiverModule.createLaunchSessionUseCase();
        CredentialRequest loginRequest =
            ReceiverModule.createAuthRequest( address, null, false,
                storeInput.getStore().isSecure());
        useCaseHandler.execute( launchWelcome, loginRequest,
            new ResponseDispatcher<>( new UnhandledResponseCallback()
            {
                @Override
                public void handleResponse( LoginParamsResponse response )
                {
                    if( !response.getUserInput().equals( address ) )
                    {
                        notifyError( ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS );
                    }
                    else if( response.getResponseType() == ResponseType.STORE_LOADED )
                    {
                        notifySuccess( response.getStore() );
                    }
                    else
                    {
                        notifyError( ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE );
                    }
                }

                @Override
                public void reportError( LoginParamsResponse response )
                {
                    // Unlike the other error handlers, a null error here is turned into
                    // ERROR_UNKNOWN, so the caller always hears back.
                    if( response.getError() == null )
                    {
                        notifyError( ErrorType.ERROR_UNKNOWN );
                    }
                    else
                    {
                        notifyError( response.getError() );
                    }
                }
            } ) );
    }

    // Checks whether the store's discovery URL has changed, waiting up to 30 seconds for the answer
    public void checkDiscoveryUrlChange()
    {
        // Runs only for StoreFront stores with the geo-specific address flag enabled for this
        // store title; otherwise it returns at once and storeUrlChanged stays false.
        if(getRequest().getClickedStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT &&
            FeatureFlags.getInstance().isFeatureEnabled( R.string.rfandroid_9801_handle_geo_specific_store_address,
                                                         getRequest().getClickedStore().getTitle()))
        {
            GatewayDetector useCase = ReceiverModule.createFeedbackUseCase();
            CredentialRequest loginRequest =
                ReceiverModule.createAuthRequest( getRequest().getUserInput(), null, false, getRequest().getClickedStore().isSecure());
            // A null URL has already been reported by resolveUrl, so the use case stops there.
            URL url = resolveUrl( getRequest().getUserInput() );
            if( url == null )
            {
                discoveryFailed = true;
                return;
            }
            // Builds the detector request from the auth request, the resolved URL and an empty
            // queue.
            UrlRequest urlRequest = ClientFactory.createConnection( loginRequest, Objects.requireNonNull( url ), new ArrayDeque<>() );

            useCaseHandler.execute( useCase, urlRequest, new ResponseDispatcher<>( new UnhandledResponseCallback()
            {
                @Override
                public void handleResponse( final StoreParamsResponse response )
                {
                    String oldUserInput = getRequest().getClickedStore().getAddress();
                    Gateway gateway = response.getGateway();
                    if(response.getResponseType() == ResponseType.GATEWAY_FOUND && gateway != null )
                    {
                        if(!oldUserInput.contains(gateway.getLabel()))
                        {
                            AppLog.info(TAG, "Store Discovery URL has changed -> Old URL = "+ oldUserInput + " New URL = "+ gateway.getLabel() );
                            storeUrlChanged = true;
                        }
                    }
                    // Released for every handled response, including results other than
                    // GATEWAY_FOUND, which leave storeUrlChanged false.
                    discoveryLatch.countDown();
                }

                @Override
                public void reportError( StoreParamsResponse response )
                {
                    // An error here is sent to the caller immediately and executeUseCase stops
                    // after the wait.
                    discoveryFailed = true;
                    notifyError( response.getError() == null ? ErrorType.ERROR_UNKNOWN : response.getError() );
                    discoveryLatch.countDown();
                }

            } ) );

            try
            {
                // A timeout or interrupt is only logged; executeUseCase then continues with
                // whatever storeUrlChanged holds, which is false if the callback has not run.
                if(!discoveryLatch.await( 30, TimeUnit.SECONDS ))
                {
                    AppLog.error( TAG, "Timeout while checking if the discovery URL has changed" );
                }
            }
            catch( InterruptedException e )
            {
                AppLog.error( TAG, "Thread Interrupted while checking if the discovery URL has changed" );
            }
        }
    }

    @Override
    protected void executeUseCase()
    {
        // A new repository is fetched for each run and used only to look up the saved store input.
        IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
        // Both flags are reset before the discovery check so values from an earlier run on this
        // instance cannot leak into this one.
        storeUrlChanged = false;
        discoveryFailed = false;
        checkDiscoveryUrlChange();
        // By this point notifyError has already been called, either by resolveUrl or by the
        // discovery error callback, so returning avoids a second response.
        if( discoveryFailed )
        {
            return;
        }
        // A non-null input with an unchanged URL is answered straight from the repository, except
        // for aggregated StoreFront stores, which fall through to the switch below.
        IStoreRepository.StoreInput storeInput = storeRepository.createStoreInput(getRequest().getUserInput(), getRequest().getClickedStore());

        if(storeInput != null && !storeUrlChanged)
        {
            if( storeInput.getStore().getStoreType().equals( Store.StoreType.CITRIX_STOREFRONT ))
            {
                if(storeInput.getStore().isAggregated())
                {
                    StoreFrontStore sfStore = ((StoreFrontStore)storeInput.getStore());
                    // A default store URL is only logged; both aggregated cases continue to the
                    // switch.
                    if( sfStore.isDefaultStoreUrl() )
                    {
                        AppLog.info( TAG, "Rediscover required" );
                    }
                }
                else
                {
                    notifySuccess(storeInput.getStore());
                    return;
                }
            }
            else
            {
                notifySuccess(storeInput.getStore());
                return;
            }
        }

        // Routes on the clicked store's type, not on the repository copy's type.
        switch( getRequest().getClickedStore().getStoreType() )
        {
            // Logs only and sends no response to the caller.
            case CITRIX_SERVER:
                AppLog.info( TAG, "This should not happen as there is no store available to the User of type CITRIX_SERVER in GUI :" +
                    getRequest().getClickedStore().toString() );
                break;
            case CITRIX_PNA:
                // The download's result goes to pnaCallback.
                UseCase<UserInputRequest2, Response> downloader = DependencyFactory.createPnaConfigDownloader();
                UserInputRequest2 request =
                    DependencyFactory.createStoreTask( downloader, getRequest().getUserInput(), getRequest().getClickedStore() );
                useCaseHandler.execute( downloader, request, new ResponseDispatcher<>( pnaCallback ) );
                break;
            case CITRIX_WI_STORE:
                WebInterfaceStore wiStore = ( WebInterfaceStore ) getRequest().getClickedStore();
                // Anonymous Web Interface stores are reported at once with the clicked store; the
                // others need a welcome launch.
                if( wiStore.isAnonymousAllowed() )
                {
                    notifySuccess( wiStore );
                }
                else
                {
                    launchWelcome( new IStoreRepository.StoreInput( getRequest().getUserInput(), getRequest().getClickedStore() ) );
                }
                break;
            case CITRIX_STOREFRONT:
                // The URL is lowercased before the prefix test, so letter case in the scheme or
                // host does not matter. A changed discovery URL also forces the welcome launch,
                // even for stores that are not trial stores.
                if( getRequest().getClickedStore().getUrl().toString().toLowerCase().startsWith( "https://trial-store.example" ) || storeUrlChanged)
                {
                    launchWelcome( new IStoreRepository.StoreInput( getRequest().getUserInput(), getRequest().getClickedStore() ) );
                }
                else
                {
                    if(getRequest().getClickedStore().isAggregated())
                    {
                        loadStoreFromStoreFront();
                    }
                    else // StoreFront non-aggregated
                    {
                        checkBeacons( new IStoreRepository.StoreInput( getRequest().getUserInput(), getRequest().getClickedStore() ) );
                    }
                }
                break;
            // Any other store type sends no response.
            default:
                break;
        }
    }

    public synchronized URL resolveUrl( final String userInput )
    {
        String address = userInput;
        if( AddressUtil.isUpnAddress( address ) )
        {
            String hostPart = address.substring( address.indexOf( '@' ) + 1 );
            try
            {
                address = DnsSrvUtils.lookupHost( hostPart );
            }
            catch( TextParseException e )
            {
                AppLog.error( TAG, AppLog.getStackTrace( e ) );
                notifyError( ErrorType.ERROR_DETECTION_DNS_LOOKUP_FAILED );
                return null;
            }
        }
        URL url = UrlUtils.toUrl( address );
        if( url == null )
        {
            // The log shows the request's original input, not the address found by the SRV lookup.
            AppLog.warn( TAG, "Cannot create URL for address: " + getRequest().getUserInput() );
            notifyError( ErrorType.ERROR_DETECTION_MALFORMED_URL );
            return null;
        }
        return url;
    }

    @Override
    public String toString()
    {
        // Gives the fully qualified class name, with no request or state details.
        return SwitchStoreUseCase.class.getName();
    }
}
