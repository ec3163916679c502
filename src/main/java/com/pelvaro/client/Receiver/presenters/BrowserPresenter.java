/*
 * Bridges a store web page shown in a WebView to the app's store, launch and account logic, acting
 * both as the activity's presenter and as the StorefrontView that JavaScriptService calls into.
 * Nearly every method looks up the store record by the fixed storeId, checks the pieces it needs,
 * builds a request and runs a use case. When useReactiveExecutor is set the Rx executor runs it
 * and the subscription goes into disposables; otherwise the legacy executor does. Results flow
 * back through ResponseDispatcher callbacks into view calls. Launches choose between file
 * handling, mobile apps, SaaS URLs, documents, lease launches and launch-file downloads, sharing
 * leaseLaunch, transactionIds and the retry dialog state. Shared flags are guarded by locks:
 * authLock for the web-auth pair and lock for the refreshing wait. attachWebView must run before
 * page calls that use jsService or webView.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.preference.PreferenceManager;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.common.AppPreferences;
import com.pelvaro.client.Receiver.common.FeatureIntroTracker;
import com.pelvaro.client.Receiver.common.KotlinUtilFunctionsKt;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.contracts.StoreBrowserPresenter;
import com.pelvaro.client.Receiver.contracts.StorefrontView;
import com.pelvaro.client.Receiver.fcm.PushParamsRefetchUseCase;
import com.pelvaro.client.Receiver.fcm.PushRegistrationUseCase;
import com.pelvaro.client.Receiver.fcm.common.ObservableUseCase;
import com.pelvaro.client.Receiver.repository.storage.FileWebCache;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.parsers.ResourceJsonParser;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyRepository;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.StorefrontWebApi;
import com.pelvaro.client.Receiver.repository.stores.documents.CLMetadata;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.shield.launch.CLMClient;
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType;
import com.pelvaro.client.Receiver.shield.utils.LeaseLaunchUtils;
import com.pelvaro.client.Receiver.shield.utils.TelemetryLaunchUtils;
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity;
import com.pelvaro.client.Receiver.ui.dialogs.LeaseLaunchProgressDialog;
import com.pelvaro.client.Receiver.ui.dialogs.RetryDialog;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.SFAuthDomainRefreshUseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ArcDeviceChecker;
import com.pelvaro.client.Receiver.util.Base64Helper;
import com.pelvaro.client.Receiver.util.EspressoHelper;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.RepositoryAccessor;
import com.pelvaro.client.Receiver.util.ScreenSize;
import com.pelvaro.client.Receiver.util.SessionInfo;
import com.pelvaro.client.Receiver.util.StoreShortcutHelper;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.common.uihdx.constants.Constants;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;

import app.injection.UseCaseFactory;

import app.featureflag.FeatureFlags;

import lease.launch.LeaseLaunchHandler;

import app.store.registration.PushRegistrationParams;
import app.store.registration.PushRegistrationResult;

import app.storeflow.ExtendedRequest;
import app.storeflow.ResponseWithExtras;
import app.storeflow.LeaseInitRequest;
import app.storeflow.ErrorResponse2;
import app.storeflow.EmptyRequest;
import app.storeflow.ResponseWithErrorKind;
import app.storeflow.RecordLaunchParams;
import app.storeflow.LaunchRecordResponse;
import app.storeflow.DetectedStoreRequest;
import app.storeflow.ResponseWithErrorType;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.UserInputRequest2;
import app.storeflow.Response;
import app.storeflow.NgsCookieParams;
import app.storeflow.UseCaseResponse;

import analytics.CasEventHandler;
import analytics.IcaDownloadInfo;
import analytics.LaunchResultInfo;
import analytics.IcaDownloadErrors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import kotlin.Triple;
import kotlin.Unit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import com.google.gson.Gson;
import io.reactivex.schedulers.Schedulers;
import org.koin.core.qualifier.QualifierKt;
import io.reactivex.Completable;

/**
 * Implements two contracts: the presenter calls made by the activity, and the StorefrontView calls
 * that JavaScriptService forwards from the page. The StorefrontView calls are the one-line methods
 * at the end of the class.
 */
public class BrowserPresenter implements StoreBrowserPresenter, StorefrontView {

  private static final String TAG = "BrowserPresenter";
  /** The name the store page calls the app's functions by (window.nativeBridge). */
  public static final String JS_BRIDGE_NAME = "nativeBridge";
  /**
   * Sentinel for a refresh time that was never stored. canGoBack and refreshWebSaasPolicies treat
   * it as stale. A failed policy download writes -1L back so that the next check downloads again.
   */
  static final Long UNSET_REFRESH_TIME = -1L;
  /**
   * 1000 * 3600 = 3,600,000 ms, which is one hour. refreshWebSaasPolicies skips the download while
   * the last successful one is at most this old.
   */
  static final Long POLICY_REFRESH_INTERVAL_MS = 1000 * 3600L;
  /**
   * 1000 * 3600 * 12 = 43,200,000 ms, which is twelve hours. canGoBack refreshes the endpoints
   * only once the stored refresh time is older than this.
   */
  static final Long ENDPOINT_REFRESH_INTERVAL_MS = 1000 * 3600L * 12L;

  /**
   * Outcome of the last web authentication, written by the showErrorMessage callbacks under
   * authLock and reset to null by navigateTo. It is volatile because those callbacks may run on
   * executor threads while isAuthenticated reads it from the page's bridge thread.
   */
  volatile ResponseType webAuthResponse;
  /**
   * Id that web-auth results are reported against. navigateTo and showToast set it, getUserAgent
   * returns it, and notifyAuthResult reports only while both this and webAuthResponse are
   * non-null.
   */
  volatile String webAuthStoreId;
  private long launchTime;
  /**
   * Single-thread scheduler holding at most one pending telemetry launch. scheduleTelemetryLaunch
   * replaces it only after the previous one has terminated.
   */
  ScheduledExecutorService telemetryExecutor;
  /**
   * Subscription to the store's document subject made by fetchResourceDocumentThenLaunch. Its
   * observer disposes it on the first result or error, so at most one relaunch comes from a given
   * subscription.
   */
  private DisposableObserver<SFResourceDocument> resultObserver;
  /**
   * Set while the image download started by showResources is running, and cleared by either
   * callback. areImagesLoaded reports true while it is set, which keeps a second showResources
   * call from starting another download.
   */
  private boolean imagesLoading = false;
  /**
   * Set by refreshPage and cleared only by releaseRefreshLock. waitForRefresh blocks getCookie and
   * resolveUrl while it is true.
   */
  private boolean refreshing = false;
  /**
   * The retry dialog currently on screen. The success callback and launchAfterRetry dismiss it.
   */
  private RetryDialog retryDialog = null;
  /**
   * Lets showRetryDialog show at most one dialog at a time. It is reset when the dialog is
   * dismissed through launchAfterRetry or by a later successful download.
   */
  private boolean retryDialogShown = false;
  /**
   * The current lease or telemetry launch client. createLeaseLaunch unbinds the previous one if it
   * is still bound, and cancelLeaseLaunch and startTelemetryLaunch act on whichever client is
   * current.
   */
  CLMClient leaseLaunch = null;
  /**
   * Monitor guarding the pair webAuthStoreId and webAuthResponse. showToast and both
   * showErrorMessage callbacks update the pair and report it atomically, so a result is never
   * reported against a half-updated pair.
   */
  private final Object authLock = new Object();

  // this holds the transactionId for a particular resourceId, in the case of multiple launch to the same resource it ensures that same transactionId is used
  private Map<String, String> transactionIds = new HashMap<>();

  private Context context;
  private final StoreBrowserView view;
  /**
   * Use cases keyed by role. setFullscreen cancels every entry, and showMessage and onLogoff
   * expect the REFRESH and LOGOFF_ALL entries to be present.
   */
  private final Map<StoreBrowserContract.UseCases, UseCase> useCases;
  private final String storeId;
  private WebView webView;
  private JavaScriptService jsService;
  /**
   * Monitor for the refreshing flag. releaseRefreshLock notifies it and waitForRefresh waits on
   * it.
   */
  private final Object lock;
  private final UseCaseFactory services;
  /**
   * Holds every Rx subscription started through the Rx executor. setFullscreen(false) clears it so
   * it can be reused. setFullscreen(true) disposes it, and RxJava then disposes anything added
   * later as soon as it is added.
   */
  CompositeDisposable disposables;
  private AppPreferences preferences;
  private final ConfigurationService configurationService;
  StoreShortcutHelper configLoader;
  /**
   * Read once per presenter from a per-store flag. It selects the Rx executor over the legacy
   * executors in most use-case calls.
   */
  boolean useReactiveExecutor;
  private boolean authDomainChangeEnabled;
  /**
   * Stays null when the stored store has no name. setFullscreen and requestEnrollmentMode check
   * for null before using it.
   */
  private MobileAppController mobileAppController;
  private boolean fileUploadEnabled;
  boolean sessionLaunchEventEnabled;

  /**
   * Feature flags are read once here for this storeId, so changing a flag later does not affect an
   * existing presenter.
   */
  public BrowserPresenter(Context context, StoreBrowserView view, Map<StoreBrowserContract.UseCases, UseCase> useCases, String storeId,
                          UseCaseFactory services) {
    this.context = context;
    this.view = view;
    this.useCases = useCases;
    this.storeId = storeId;
    this.lock = new Object();
    this.services = services;
    this.disposables = new CompositeDisposable();
    preferences = services.getAppPreferences();
    configurationService = services.getConfigurationService(context);
    // Only its clearWebData is used, from checkStoreChanged and from a successful logoff.
    configLoader = new StoreShortcutHelper(new RepositoryAccessor(), context);

    FeatureFlags featureFlags = services.getFeatureFlags();
    useReactiveExecutor = featureFlags.isFeatureEnabled(R.string.rfandroid_6168_leverage_rxjavahandler, storeId);
    authDomainChangeEnabled = featureFlags.isFeatureEnabled(R.string.rfandroid_5509_authdomain_change_cloud, storeId);
    // getStoreInput(storeId) must not be null here; the constructor dereferences it without a
    // check.
    if (services.getStoreRepository().getStoreInput(storeId).getStore().getStoreName() != null) {
      // Created only when the stored store has a name, which is why callers that reach it through
      // setFullscreen and requestEnrollmentMode test for null.
      mobileAppController = new MobileAppController(this.context, this, services.getStoreRepository().getStoreInput(storeId));
    }
    fileUploadEnabled = featureFlags.isFeatureEnabled(R.string.rfandroid_8456_file_upload, storeId);

    sessionLaunchEventEnabled = featureFlags.isFeatureEnabled(R.string.rfandroid_9091_SessionLaunchEvent, storeId);
  }

  /**
   * Returns the Base64 hash that clearCookies saved under "Data1" in the private "StoreWebData"
   * preferences, or null if nothing has been saved yet.
   */
  private String getStoredWebData() {
    SharedPreferences sharedPref = context.getSharedPreferences("StoreWebData", Context.MODE_PRIVATE);
    return sharedPref.getString("Data1", null);
  }

  /**
   * Unlike createDownloadRequest, this attaches no Resource and carries the resource id as the
   * request title. loadUrl's callback therefore branches on whatever getResource() returns
   * afterwards.
   */
  private ResolvedStoreRequest buildDownloadRequest(UseCase useCase, String userInput, Store store, String resourceId) {
    ResolvedStoreRequest resolvedStoreRequest = ServiceLocator.createResourceRequest(createRequest(useCase, userInput, store));
    resolvedStoreRequest.setTitle(resourceId);
    return resolvedStoreRequest;
  }

  /**
   * APPLICATION is tested first, so a resource matching both types reports APPLICATION. Documents
   * and any other type yield null, which the view receives as the resource type.
   */
  private Resource.ResourceType getResourceType(Resource resource) {
    if (resource.matchesType(Resource.ResourceType.APPLICATION)) {
      return Resource.ResourceType.APPLICATION;
    } else if (resource.matchesType(Resource.ResourceType.DESKTOP)) {
      return Resource.ResourceType.DESKTOP;
    }
    return null;
  }

  /**
   * Only StoreFrontStore stores have a subscription use case. For any other store this returns
   * null, and showConfirmation then returns without reporting anything.
   */
  private UseCase getFavoriteUseCase(Store store) {
    return (store instanceof StoreFrontStore) ? useCases.get(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION) : null;
  }

  /**
   * Returns null for stores that are not StoreFrontStore, which authenticateStore reports as
   * ERROR_SF_WEB_AUTHENTICATION_NO_USECASE.
   */
  private UseCase getAuthenticateUseCase(Store store) {
    return (store instanceof StoreFrontStore) ? useCases.get(StoreBrowserContract.UseCases.SF_AUTHENTICATE_WEB) : null;
  }

  /**
   * Success and error responses both end here. The request id and retry count go back so the page
   * can match the answer to its original call.
   */
  private void handleAjaxResponse(ResponseWithExtras res) {
    view.returnAjaxResponse(res.getRequestId(), res.getRetryCount(), res.getExtras(), res.getMessage(), res.getUserInput());
  }

  /**
   * Callers hold authLock. Nothing is reported until both the store id and a response are known,
   * so whichever of showToast or the auth callback runs second delivers the result.
   */
  private void notifyAuthResult() {
    if (webAuthStoreId != null && webAuthResponse != null) {
      view.notifyWebAuthResult(webAuthStoreId, webAuthResponse);
    }
  }

  /**
   * Returns false when a lease launch has been started as a fallback, and the ICA callback then
   * reports no error. Returns true when the caller should report the failure. Example: a lease
   * launch whose primary document says "IcaFallbackToLease" is switched to "LeaseOnly", relaunched
   * on a new thread, and false is returned. Any other lease launch has its preference reset and is
   * reported through onLeaseLaunch with a null resource, and a plain launch goes through
   * onIcaLaunch.
   */
  private boolean tryLeaseLaunchFallback(Store store, Resource resource, String resourceId, boolean isLeaseLaunch) {
    if (isLeaseLaunch) {
      SfResource sfResource = (SfResource) resource;
      if (sfResource.getPrimaryDocument() != null && sfResource.getPrimaryDocument().getLaunchPreference().equals("IcaFallbackToLease")) {
        // The preference is switched before the relaunch, so the lease attempt does not fall back
        // to a launch-file download again.
        LeaseLaunchUtils.Companion.setLaunchPreference(sfResource, "LeaseOnly");
        StoreFrontStore storeFrontStore = (StoreFrontStore) store;
        // A fresh executor is used for each fallback. shutdown in the finally block only refuses
        // new tasks; the submitted lease launch still runs to completion.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        try {
          executorService.submit(() -> runLeaseLaunch(storeFrontStore, resource, resourceId));
        } catch (Exception e) {
          AppLog.error(TAG, "Execute lease launch resource with exception.");
        } finally {
          executorService.shutdown();
        }
        return false;
      }
      LeaseLaunchUtils.Companion.resetLaunchPreference(sfResource);
      view.onLeaseLaunch(resourceId, null, null, launchTime);
    } else {
      view.onIcaLaunch(resourceId, null, null, launchTime);
    }
    return true;
  }

  /**
   * Lease launches update the view synchronously and other launches asynchronously. The same split
   * appears in the SaaS and document-fetch callbacks.
   */
  private void notifyLaunchResult(String resourceId, boolean didLaunch, boolean isLeaseLaunch) {
    if (isLeaseLaunch) {
      view.updateLaunchState(resourceId, didLaunch);
    } else {
      view.updateLaunchStateAsync(resourceId, didLaunch);
    }
  }

  /**
   * Hashes the string's bytes in the platform default charset with SHA-256, giving a 32-byte
   * array. A null input, or any exception from the digest, yields null; the exception is logged.
   */
  private byte[] sha256Digest(String str) {
    byte[] array = null;
    if (str != null) {
      try {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(str.getBytes());
        array = md.digest();
      } catch (Exception ex) {
        AppLog.error(TAG, AppLog.getStackTrace(ex));
      }
    }
    return array;
  }

  /**
   * Reports true for a null or empty list, under Robolectric test runs, while a download is
   * already in flight, or when every resource has a bitmap. Example: three resources with one
   * missing bitmap and no download running give false, so showResources starts the image download.
   */
  private boolean areImagesLoaded(List<Resource> resources) {

    if (resources == null || resources.isEmpty()) {
      return true;
    }

    if (EspressoHelper.isRobolectric()) {
      return true;
    }

    boolean allImagesLoaded = true;

    for (Resource resourceData : resources) {
      if (resourceData.getBitmap() == null) {
        allImagesLoaded = false;
      }
    }

    AppLog.info(TAG, "images loading or loaded:" + (imagesLoading || allImagesLoaded) + " : " + imagesLoading + ":" + allImagesLoaded);
    return (imagesLoading || allImagesLoaded);
  }

  /**
   * Returns null so that it can serve as the Kotlin Unit lambda for launchGlobalCoroutine. The
   * refreshed store's refreshing flag is cleared whenever that store is non-null. Its login is
   * copied only into an account that has none yet, and the account is then saved under the
   * record's user input.
   */
  private Unit syncStoreCredentials(StoreFrontStore refreshedStore, StoreFrontStore currentStore, IStoreRepository.StoreInput storeRecord) {
    if (refreshedStore != null) {
      refreshedStore.setRefreshing(false);
      // Carry the user name over when the stored account does not have one yet
      if (!TextUtils.isEmpty(refreshedStore.getUserLogin()) && TextUtils.isEmpty(currentStore.getUserLogin())) {
        currentStore.setUserLogin(refreshedStore.getUserLogin());
        services.getStoreRepository().updateStore(storeRecord.getUserInput(), currentStore);
      }
    }
    return null;
  }

  /**
   * Wraps startTelemetryLaunch so that it can be scheduled as a lambda.
   */
  private void runTelemetryLaunch(StoreFrontStore store, Resource resource, String resourceId) {
    startTelemetryLaunch(store, resource, resourceId);
  }

  /**
   * Wraps startLeaseLaunch so that it can run on the fallback executor.
   */
  private void runLeaseLaunch(StoreFrontStore store, Resource resource, String resourceId) {
    startLeaseLaunch(store, resource, resourceId);
  }

  /**
   * Deletes the stored Web/SaaS policy and sets the store's helper value to -1. Exceptions are
   * logged rather than thrown, because this runs on a bare thread started by
   * removeWebSaasPolicyAsync.
   */
  private static void removeWebSaasPolicy(StoreFrontStore store) {
    try {
      WebSaaSPolicyRepository.getInstance().deletePolicy(store.getStoreId());
      WebSaasPolicyHelper.getInstance().setStoreValue(store.getStoreId(), -1);
    } catch (Exception ex) {
      AppLog.error(TAG, "removeWebSaasPolicy Exception " + "e:" + ex.getMessage());
    }
  }

  /**
   * Declared to return Void so that it fits Completable.fromCallable. The store is saved under its
   * own address as the key.
   */
  private Void persistStore(StoreFrontStore store) throws Exception {
    services.getStoreRepository().updateStore(store.getAddress(), store);
    return null;
  }

  /**
   * Runs when the user presses cancel in the lease wait dialog. It acts on the current
   * leaseLaunch, which startLeaseLaunch sets before it shows the dialog. The preference is reset
   * before cancelling so that the next attempt starts from the server's preference, and the view
   * is told that the launch failed.
   */
  private void cancelLeaseLaunch(SfResource sfResource, String resourceId) {
    AppLog.debug(TAG, String.format("Cancel the lease launch with transactionId: %s", leaseLaunch.getTransactionId()));
    LeaseLaunchUtils.Companion.resetLaunchPreference(sfResource);
    leaseLaunch.cancelLaunch();
    leaseLaunch.unbindService();
    view.updateLaunchState(resourceId, false);
  }

  /**
   * With forWebConfig false, the page is told the auth outcome. An unexpected response type is
   * reported as an error and as WEB_AUTH_FAILED. With forWebConfig true, nothing is reported and
   * fetchWebConfig runs after both WEB_AUTH_SUCCESS and WEB_AUTH_FAILED, but not after other
   * types. resourceId is passed as the id argument of notifyWebAuthResult.
   */
  private void authenticateAndNotify(String storeIdentifier, String resourceId, boolean forWebConfig) {
    UnhandledResponseCallback callback = new UnhandledResponseCallback() {
      @Override
      public void handleResponse(Response resp) {
        if (resp.getResponseType() != ResponseType.WEB_AUTH_SUCCESS) {
          ResponseType failed = ResponseType.WEB_AUTH_FAILED;
          if (resp.getResponseType() != failed) {
            if (!forWebConfig) {
              view.onError(ErrorType.ERROR_SF_WEB_AUTHENTICATION_USECASE_INVALID_RESPONSE);
              view.notifyWebAuthResult(resourceId, failed);
            }
            return;
          }
        }
        if (!forWebConfig) {
          view.notifyWebAuthResult(resourceId, resp.getResponseType());
        }

        if (forWebConfig) {
          fetchWebConfig(resourceId);
        }
      }

      @Override
      public void reportError(Response errorResp) {
        view.notifyWebAuthResult(resourceId, ResponseType.WEB_AUTH_FAILED);
      }
    };

    authenticateStore(storeIdentifier, callback);
  }

  /**
   * Runs from the retry dialog's cancel-wait button. It clears the dialog state and reports the
   * launch with a null resource and type.
   */
  private void launchAfterRetry(boolean isLeaseLaunch, String resourceId) {
    retryDialogShown = false;
    retryDialog.dismiss();
    if (isLeaseLaunch) {
      view.onLeaseLaunch(resourceId, null, null, launchTime);
    } else {
      view.onIcaLaunch(resourceId, null, null, launchTime);
    }
  }

  /**
   * The record is looked up by this presenter's storeId; storeIdentifier is only compared with the
   * stored store's id. Example: a page asking for "s2" while the presenter holds "s1" gets
   * ERROR_SF_WEB_AUTHENTICATION_STORE_ID_MISMATCH. A null store passes that comparison but then
   * has no use case and is reported as NO_USECASE.
   */
  private void authenticateStore(final String storeIdentifier, final UnhandledResponseCallback callback) {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_AUTHENTICATE_WEB_STORE_IS_NULL);
      return;
    }

    final Store store = storeRecord.getStore();
    final String userInput = storeRecord.getUserInput();
    if (!isPresent(userInput)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_AUTHENTICATE_WEB_USER_INPUT_IS_NULL);
      return;
    }
    if (store != null && !store.getStoreId().equals(storeIdentifier)) {
      AppLog.error(TAG, "Store ID mismatch " + storeIdentifier + ": " + store.toString());
      view.onError(ErrorType.ERROR_SF_WEB_AUTHENTICATION_STORE_ID_MISMATCH);
      return;
    }

    UseCase useCase = getAuthenticateUseCase(store);
    if (useCase == null) {
      view.onError(ErrorType.ERROR_SF_WEB_AUTHENTICATION_NO_USECASE);
      return;
    }

    UserInputRequest2 request = createRequest(useCase, userInput, store);
    // Clears any cancel left by setFullscreen, so a use case cancelled earlier can run again.
    useCase.clearCancel();
    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, new ResponseDispatcher<>(callback));
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getLegacyExecutor().submit(useCase, request, callback);
    }
  }

  /**
   * Runs from the retry dialog's retry button. It downloads the launch file again with the same
   * arguments, and therefore reuses the same transaction id.
   */
  private void startIcaLaunch(Store store, String userInput, Resource resource, String resourceId, boolean isLeaseLaunch) {
    downloadIcaAndLaunch(store, userInput, resource, resourceId, isLeaseLaunch);
  }

  /**
   * Schedules a delayed telemetry launch after a successful lease launch, but only when the Shield
   * flag is on, the resource falls back from ICA to lease, and telemetry is feasible for the
   * store's last sync time. With the offline-settings flag on, a TELEMETRY_LAUNCH_FEASIBLE setting
   * of 1 forces feasibility. The delay in minutes is read from the lease properties for the store.
   */
  private void checkTelemetryLaunch(Store store, Resource resource, String resourceId) {
    StoreFrontStore frontStore = (StoreFrontStore) store;

    boolean isShieldEnabled = services.getFeatureFlags().isFeatureEnabled(R.string.KVLR_839_Shield, storeId);
    boolean isICAFallBackLease = LeaseLaunchUtils.Companion.isIcaFallbackToLease(resource, store);
    boolean isTelemetryLaunchFeasible = TelemetryLaunchUtils.Companion.isTelemetryLaunchFeasible(frontStore.getStoreId(), frontStore.getLastSyncTime());
    int delayMins = ServiceLocator.getLeasePropertiesUtils().getTelemetryLaunchShadowDelayMins(frontStore.getStoreId());

    if (services.getFeatureFlags().isFeatureEnabled(R.string.KVLR_839_Shield_OfflineSettings, storeId)
        && 1 == ReceiverModule.getSettings().getIntSetting(PreferencesContract.SettingType.TELEMETRY_LAUNCH_FEASIBLE)) {
      AppLog.debug(TAG, "Force to set telemetryLaunchFeasible to true");
      isTelemetryLaunchFeasible = true;
    }

    AppLog.debug(TAG, String.format("shieldEnabled=%s, isICAFallBackLease=%s, isTelemetryLaunchFeasible=%s", isShieldEnabled, isICAFallBackLease, isTelemetryLaunchFeasible));
    if (isShieldEnabled && isICAFallBackLease && isTelemetryLaunchFeasible) {
      scheduleTelemetryLaunch(frontStore, resource, resourceId, delayMins);
    }
  }

  /**
   * The order of the checks decides the route for resources that match several kinds: files-type
   * resources first, then Android client resources through the mobile controller, then documents
   * (a SaaS launch when a session URL exists, otherwise shown inline), and lastly a lease launch
   * or a launch-file download. A files-type resource whose app is missing warns and still reports
   * the launch to the view.
   */
  private void openResource(final Store store, final Resource resource, final boolean isLeaseLaunch, String resourceId, String userInput) {
    // Built in the same "storeId@@resourceId" form that launchResource and installApp split on.
    String resourceLaunchParams = store.getStoreId() + "@@" + resource.getResourceId();
    boolean isShieldEnabled = services.getFeatureFlags().isFeatureEnabled(R.string.KVLR_839_Shield, storeId);
    boolean isShieldOfflineEnabled = services.getFeatureFlags().isFeatureEnabled(R.string.KVLR_839_Shield_OfflineSettings, storeId);
    boolean isSfResource = resource instanceof SfResource;

    if (isSfResource && resource.matchesType(Resource.ResourceType.CITRIX_FILES)) {
      if (!services.getCitrixFilesHelper().isShareFileInstalled()) {
        view.showLaunchWarning();
        if (isLeaseLaunch) {
          view.onLeaseLaunch(resourceId, resource, Resource.ResourceType.CITRIX_FILES, launchTime);
        } else {
          view.onIcaLaunch(resourceId, resource, Resource.ResourceType.CITRIX_FILES, launchTime);
        }
      } else {
        view.launchSessionWithParams(null, resourceId, true, isLeaseLaunch);
      }
    } else if (isSfResource && resource.supportsClientType(Resource.ClientType.ANDROID)) {
      mobileAppController.routeAppLaunch(false, resourceLaunchParams, resource, resourceId, null, isLeaseLaunch);
    } else if (resource.matchesType(Resource.ResourceType.DOCUMENT)) {
      if (isSfResource && ((SfResource) resource).getSessionUrl() != null) {
        launchSaasApp(store, resource, userInput, resourceId, isLeaseLaunch);
        return;
      }
      view.showResourceDocument(resourceId, resource);
      notifyLaunchResult(resourceId, true, isLeaseLaunch);
    } else {
      // With both Shield flags on, the locally configured launch preference replaces the
      // resource's preference before shouldLeaseLaunch decides the route.
      if (isShieldEnabled && isShieldOfflineEnabled) {
        AppLog.debug(TAG, "Reset launch preference for testing purpose.");
        resetLaunchPreference(store, resource);
      }
      if (isShieldEnabled && LeaseLaunchUtils.Companion.shouldLeaseLaunch(resource, store)) {
        startLeaseLaunch((StoreFrontStore) store, resource, resourceId);
      } else {
        downloadIcaAndLaunch(store, userInput, resource, resourceId, isLeaseLaunch);
      }
    }
  }

  /**
   * Wraps the store request with the page's URL, method and body for the ajax use case.
   */
  private ExtendedRequest createAjaxRequest(UseCase useCase, String userInput, Store store, String url, String method, String postdata) {
    return ServiceLocator.createAjaxRequest(createRequest(useCase, userInput, store), url, method, postdata);
  }

  /**
   * Wakes every thread blocked in waitForRefresh. refreshing is cleared under the same monitor, so
   * a waiter that wakes sees the flag already false.
   */
  private void releaseRefreshLock() {
    synchronized (lock) {
      refreshing = false;
      lock.notifyAll();
    }
  }

  /**
   * Every use-case request built in this class starts from this store request, which pairs the use
   * case with the user input and the store.
   */
  private UserInputRequest2 createRequest(UseCase useCase, String userInput, Store store) {
    return ServiceLocator.createStoreRequest(useCase, userInput, store);
  }

  /**
   * Waits for resource enumeration and then relaunches with the original launchParams. If the
   * subject already has an observer, another launch is already waiting and this call returns. The
   * subscription is made before restartApp, so an enumeration failure reported to the subject
   * reaches this observer. restartApp itself does nothing if enumeration is already running or
   * done.
   */
  private void fetchResourceDocumentThenLaunch(Store store, String launchParams, String resourceId, boolean isLeaseLaunch) {
    StoreFrontStore storeFrontStore = (StoreFrontStore) store;
    if (storeFrontStore.getDocumentSubject().hasObservers()) {
      return;
    }
    resultObserver = storeFrontStore.getDocumentSubject().subscribeOn(services.getIoScheduler()).observeOn(services.getMainScheduler())
        .subscribeWith(new DisposableObserver<SFResourceDocument>() {
          @Override
          public void onNext(SFResourceDocument document) {
            // Disposing first removes this observer from the subject, so hasObservers turns false
            // and a later launch can wait again.
            resultObserver.dispose();
            view.hideProgress();
            launchResource(launchParams, resourceId, isLeaseLaunch);
          }

          @Override
          public void onError(Throwable e) {
            resultObserver.dispose();
            view.hideProgress();
            if (isLeaseLaunch) {
              view.updateLaunchState(resourceId, false);
            } else {
              view.updateLaunchStateAsync(resourceId, false);
            }
          }

          @Override
          public void onComplete() {
          }
        });
    // Starts enumeration for StoreFrontStore stores. Its error callbacks push an error into the
    // document subject, which lands in onError above.
    restartApp();
  }

  /**
   * Deletes the policy on a new thread so that the calling thread, often a callback, does not wait
   * for storage.
   */
  private void removeWebSaasPolicyAsync(StoreFrontStore store) {
    new Thread(() -> removeWebSaasPolicy(store)).start();
  }

  /**
   * Only sent when the session-launch-event flag is on and the store is a StoreFrontStore. A null
   * errorType sends the success info with phase "end"; otherwise the error code is mapped to
   * result info and sent with phase "error". getTransactionId supplies the id, so the event
   * matches the "start" event of the same download.
   */
  private void sendLaunchEvent(Store store, Resource resource, String resourceId, ErrorType errorType) {
    if (sessionLaunchEventEnabled && store instanceof StoreFrontStore) {
      String transactionId = getTransactionId(resourceId);
      IcaDownloadInfo event;
      if (errorType == null) {
        event = new IcaDownloadInfo(transactionId, IcaDownloadErrors.Companion.getSuccessInfo(), resource.getTitle(), "end");
      } else {
        LaunchResultInfo result = IcaDownloadErrors.Companion.getErrorInfo(errorType.getErrorCode());
        event = new IcaDownloadInfo(transactionId, result, resource.getTitle(), "error");
      }
      CasEventHandler.sendIcaDownload(storeId, event);
    }
  }

  /**
   * Expects newline-separated "Name:Value" lines and splits on every colon. "Accept: text/html"
   * maps "Accept" to " text/html", keeping the leading space. A line with zero or several colons,
   * such as "Host: a:8080", splits into a part count other than two and is logged and skipped.
   */
  private Map<String, String> parseHeaders(String headers) {
    String[] lines = headers.split("\n");
    Map<String, String> headerMap = new HashMap<>(lines.length);
    for (String line : lines) {
      AppLog.debug(TAG, "adding header" + line);
      String[] parts = line.split(":");
      if (parts.length != 2) {
        AppLog.warn(TAG, "incorrect header" + line);
      } else {
        headerMap.put(parts[0], parts[1]);
      }
    }
    return headerMap;
  }

  /**
   * StoreFrontStore uses the SF use case and WebInterfaceStore uses the PNA one. Any other store
   * gets null, and callers then return without reporting.
   */
  private UseCase getDownloadIcaUseCase(Store store) {
    return (store instanceof StoreFrontStore)
        ? useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA)
        : (store instanceof WebInterfaceStore) ? useCases.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA) : null;
  }

  /**
   * Does nothing while a dialog is already showing, so repeated RETRY answers do not stack
   * dialogs. The first action, labelled with cancel_wait, reports the launch as is; the second
   * retries the download.
   */
  private void showRetryDialog(Store store, String userInput, Resource resource, String resourceId, boolean isLeaseLaunch) {
    if (!retryDialogShown) {
      RetryDialog dialog = retryDialog = view.createRetryDialog();
      retryDialogShown = true;
      dialog.showRetry(context.getResources().getString(R.string.retry_launch_attempt_title, resource.getTitle()),
          context.getResources().getString(R.string.retry_launch_attempt_message, resource.getTitle()),
          R.string.cancel_wait, () -> launchAfterRetry(isLeaseLaunch, resourceId),
          () -> startIcaLaunch(store, userInput, resource, resourceId, isLeaseLaunch));
    }
  }

  /**
   * Images for PnaStore stores use the PNA use case, while launch files use the PNA use case for
   * WebInterfaceStore. Any other store gets null, and showResources logs it and stops.
   */
  private UseCase getImageUseCase(Store store) {
    return (store instanceof StoreFrontStore)
        ? useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE)
        : (store instanceof PnaStore) ? useCases.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE) : null;
  }

  /**
   * Reports ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL only when the record is missing. A record holding
   * a null store returns null without an error.
   */
  private Store getCurrentStore() {
    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
      return null;
    }
    return storeRecord.getStore();
  }

  @Override
  public synchronized void fillLoginForm(String url, String method, String headerjson, String storetzcookie, String redirecturl, String postdata) {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_AJAX_STORE_IS_NULL);
      return;
    }
    Store store = storeRecord.getStore();
    String userInput = storeRecord.getUserInput();
    if (!isPresent(userInput)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_AJAX_USER_INPUT_IS_NULL);
      return;
    }

    UseCase useCase = getAjaxUseCase(store);
    if (useCase == null) {
      AppLog.error(TAG, "No usecase to make Ajax calls");
      view.onError(ErrorType.ERROR_SF_WEB_AJAX_NO_USECASE);
      return;
    }

    ExtendedRequest request = createAjaxRequest(useCase, userInput, store, url, method, postdata);
    if (headerjson != null && !headerjson.isEmpty()) {
      request.setHeaders(parseHeaders(headerjson));
    }
    if (storetzcookie != null && !storetzcookie.isEmpty()) {
      request.setCookie(storetzcookie);
    }
    if (redirecturl != null && !redirecturl.isEmpty() && !redirecturl.equalsIgnoreCase(Boolean.FALSE.toString()) &&
        !redirecturl.equalsIgnoreCase("undefined")) {
      request.setRedirectUrl(redirecturl);
    }
    useCase.clearCancel();
    // The parallel-ajax flag is checked first, so when both flags are on the Rx executor is used
    // and the parallel executor is not.
    if (services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_5679_parallel_execution_of_ajax_calls, storeId)) {
      Disposable disposable = services.getRxExecutor()
          .executeWithCallback(useCase, request, new UseCase.UseCaseCallback<UseCase.UseCaseResponse>() {

        @Override
        public void onError(UseCase.UseCaseResponse error) {
          // Responses of any other class are only logged, so the page receives no answer for that
          // request.
          if (error instanceof ResponseWithExtras) {
            handleAjaxResponse((ResponseWithExtras) error);
          } else {
            AppLog.error(TAG, "Error response is not type of StoreParams.AjaxParams.Response");
          }
        }

        @Override
        public void onSuccess(UseCase.UseCaseResponse success) {
          if (success instanceof ResponseWithExtras) {
            handleAjaxResponse((ResponseWithExtras) success);
          } else {
            AppLog.error(TAG, "Success response is not type of StoreParams.AjaxParams.Response");
          }
        }
      });
      if (disposable != null) disposables.add(disposable);
    } else if (services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_3866_logon_performance, storeId)) {
      services.getParallelExecutor().enqueue(useCase, request, new UnhandledResponseCallback() {
        @Override
        public void handleResponse(ResponseWithExtras resp) {
          handleAjaxResponse(resp);
        }

        @Override
        public void reportError(ResponseWithExtras error) {
          handleAjaxResponse(error);
        }
      });
    } else {
      services.getLegacyExecutor().submit(useCase, request, new UnhandledResponseCallback() {
        @Override
        public void handleResponse(ResponseWithExtras resp) {
          handleAjaxResponse(resp);
        }

        @Override
        public void reportError(ResponseWithExtras error) {
          handleAjaxResponse(error);
        }
      });
    }
  }

  @Override
  public void showStoreContent(Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> storeResponse) {
    if (FeatureFlags.getInstance().isEnabled(R.string.RFANDROID_8685_dynamic_shortcuts)) {
      try {
        createAppShortcuts(storeResponse.getFirst());
        createDesktopShortcuts(storeResponse.getSecond());
      } catch (Exception e) {
        AppLog.error(TAG, e.getLocalizedMessage());
      }
    } else {
      ShortcutManagerCompat.removeAllDynamicShortcuts(CitrixApplication.getApplication().getContext());
    }
  }

  /**
   * registerDrsRefresh obtains its use case through this method rather than constructing it
   * inline.
   */
  public ObservableUseCase<IStoreRepository.StoreInput, PushRegistrationParams> createPushParamsRefetchUseCase() {
    return new PushParamsRefetchUseCase();
  }

  /**
   * Only StoreFrontStore can look up resources. Any other store yields null, which launchResource
   * and showSnackbar treat as not found.
   */
  Resource findResource(Store store, String resourceIdString) {
    if (store instanceof StoreFrontStore) {
      return ((StoreFrontStore) store).findResource(resourceIdString);
    }
    return null;
  }

  @Override
  public boolean handleSslError(String url, SslCertificate cert) {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_VALIDATE_CERT_USER_INPUT_IS_NULL);
      return false;
    }
    final String userInput = storeRecord.getUserInput();
    AMParams.AMTrustManagerParams validator = services.getAuthManager().getValidator(userInput);
    try {
      validator.verifyCertificate(url, cert);
      return true;
    } catch (CertificateException e) {
      AppLog.error(TAG, AppLog.getStackTrace(e));
      return false;
    }
  }

  /**
   * Attaches the Resource itself, unlike buildDownloadRequest, so the use case and its callbacks
   * can read the resource from the request.
   */
  ResolvedStoreRequest createDownloadRequest(UseCase useCase, String userInput, Store store, Resource resource) {
    ResolvedStoreRequest resolvedStoreRequest = ServiceLocator.createResourceRequest(createRequest(useCase, userInput, store));
    resolvedStoreRequest.setResource(resource);
    return resolvedStoreRequest;
  }

  @Override
  public void showProgress() {
    AppLog.info(TAG, "Enter do lease service initialize");
    final Store store = getCurrentStore();
    if (store instanceof StoreFrontStore) {
      final StoreFrontStore frontStore = (StoreFrontStore) store;
      final UseCase useCase = ServiceLocator.getLeaseInitUseCase();
      final LeaseInitRequest request = new LeaseInitRequest(frontStore);
      useCase.clearCancel();
      ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
        @Override
        public void handleResponse(ErrorResponse2 r) {
          AppLog.debug(TAG, "success initialize the lease workflow");
        }

        @Override
        public void reportError(ErrorResponse2 e) {
          AppLog.debug(TAG, "Error initialize the shield lease workflow");
          frontStore.setLeaseEnabled(false);
        }
      });

      if (useReactiveExecutor) {
        Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
        if (disposable != null) disposables.add(disposable);
      } else {
        services.getExecutor().execute(useCase, request, dispatcher);
      }
    }
  }

  @Override
  public void hideProgress() {
    view.notifyWebAuthResult(webAuthStoreId, ResponseType.WEB_AUTH_FAILED);
    setFullscreen(false);
  }

  @Override
  public void showNoNetwork() {
    KoinJavaComponent.get(FeatureIntroTracker.class, QualifierKt.named("pendoFeatureIntro")).setSeen(storeId, true);
  }

  /**
   * Only StoreFrontStore stores have a SaaS URL use case. For other stores launchSaasApp shows a
   * toast.
   */
  UseCase getSaasAppUrlUseCase(Store store) {
    return (store instanceof StoreFrontStore) ? useCases.get(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL) : null;
  }

  /**
   * Each enrolled entry has the form "appId#packageId". Example: "A1#com.x" gives {"appId": id,
   * "packageId": "com.x"}. "A1#null" is skipped. "A1" gives only appId, and so does "A1#", because
   * split drops the trailing empty part. An entry is added only when findAndroidResource returns
   * an SfResource. The store must be a StoreFrontStore, since it is cast unchecked; getCookie
   * ensures this. An empty result is "[]".
   */
  String getInstalledAppsJson(final Store s) {
    JSONArray jsonArray = new JSONArray();
    List<String> apps = services.getSecureHubHelper().getEnrolledPackages(context);
    if (apps != null && !apps.isEmpty()) {
      for (String app : apps) {
        if (app != null && !app.trim().isEmpty()) {
          AppLog.info(TAG, "alex App item:" + app);
          String[] resourceInfo = app.split("#");
          // AppId is available but PackageId is reported as null
          boolean isPackageIdNA = resourceInfo.length == 2 && resourceInfo[1].equalsIgnoreCase("null");
          // AppId and PackageId are both available
          boolean isPackageIdAvailable = resourceInfo.length == 2 && !resourceInfo[1].isEmpty();
          if (!resourceInfo[0].isEmpty() && !isPackageIdNA) {
            AppLog.info(TAG, "alex SplitApp0:" + resourceInfo[0]);
            Resource resourceApp = ((StoreFrontStore) s).findAndroidResource(resourceInfo[0]);
            if (resourceApp instanceof SfResource) {
              try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("appId", resourceApp.getResourceId());
                if (isPackageIdAvailable) {
                  jsonObj.put("packageId", resourceInfo[1]);
                }
                jsonArray.put(jsonObj);
                AppLog.info(TAG, "Appid" + resourceApp.getResourceId() + "PackageID" + (isPackageIdAvailable ? resourceInfo[1] : ""));
              } catch (JSONException je) {
                AppLog.error(TAG, AppLog.getStackTrace(je));
              }
            }
          } else {
            AppLog.info(TAG, "app " + app + "does not contain appId or PackageID is null");
          }
        } else {
          AppLog.info(TAG, "app instance inside getInstalledApplicationsList is null or empty");
        }
      }
    }
    return jsonArray.toString();
  }

  @Override
  public void showStoreUrl(String storeUrl) {

    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (authDomainChangeEnabled
        && storeRecord != null
        && (storeRecord.getStore() instanceof StoreFrontStore)) {

      final StoreFrontStore storeFrontOriginal = (StoreFrontStore) storeRecord.getStore();

      // Refresh only when an auth domain is set or has not been fetched yet
      if (storeFrontOriginal.getLocation() != null && storeFrontOriginal.getLocation().length() > 0
          || storeFrontOriginal.getEndpointUri() == null) {

        // A one-shot preference: it is cleared after the first onNext, so only one refresh is
        // forced.
        boolean forceRefresh = preferences.getBoolean("PreferenceForceRefreshEndpointsAndAccountData", false);

        AppLog.debug(TAG, "Executing SFAuthDomainRefreshUseCase to check if authDomain has changed, Force refresh : " + forceRefresh);
        SFAuthDomainRefreshUseCase.AuthDomainRefreshRequest request =
            new SFAuthDomainRefreshUseCase.AuthDomainRefreshRequest(storeFrontOriginal, forceRefresh);

        services.getRxExecutor().executeWithObserver(services.getAuthDomainRefreshUseCase(), request, new DisposableObserver<UseCaseResponse>() {
          @Override
          public void onNext(UseCaseResponse value) {
            AppLog.debug(TAG, "Got onNext() response for SFAuthDomainRefreshUseCase, Response : " + value);
            // Merges the refreshed store's login into the saved account on a coroutine. Only the
            // login and the refreshing flag are carried over.
            updateAccountDocument(storeRecord, (StoreFrontStore) value.getStore());
            if (forceRefresh) {
              AppLog.debug(TAG, "Setting preferenceForceRefreshEndpointsAndAccountsData to false");
              preferences.putBoolean("PreferenceForceRefreshEndpointsAndAccountData", false);
            }
            // The IdP configuration is downloaded only when the auth domain did not change.
            if (value.getResponseType() == ResponseType.AUTH_DOMAIN_REFRESH_SUCCESS_NOT_CHANGED) {
              downloadIdpConfiguration();
            }
          }

          @Override
          public void onComplete() {
            AppLog.debug(TAG, "AuthDomain refresh useCase has completed successfully. Proceeding for authentication");
            // showErrorMessage starts web authentication for storeUrl. The same call in onError
            // means authentication proceeds whether or not the refresh succeeded.
            showErrorMessage(storeUrl);
          }

          @Override
          public void onError(Throwable t) {
            AppLog.error(TAG, "AuthDomain refresh useCase has ended with an error. Proceeding for authentication, Error : " + t);
            showErrorMessage(storeUrl);
          }
        });

      } else {
        AppLog.info(TAG, "Not Executing SFAuthDomainRefreshUseCase as authDomain is empty");
        showErrorMessage(storeUrl);
      }
    } else {
      showErrorMessage(storeUrl);
    }
  }

  String getStoreId() {
    return storeId;
  }

  @Override
  public void loadUrl(String resourceId) {
    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_LOAD_ICA_STORE_IS_NULL);
      return;
    }
    Store store = storeRecord.getStore();
    String userInput = storeRecord.getUserInput();
    if (!isPresent(userInput)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_LOAD_ICA_USER_INPUT_IS_NULL);
      return;
    }

    UseCase useCase = getDownloadIcaUseCase(store);

    if (useCase == null) return;
    final ResolvedStoreRequest request = buildDownloadRequest(useCase, userInput, store, resourceId);

    useCase.clearCancel();
    final long finalTime = new Date().getTime();

    ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
      @Override
      public void handleResponse(ErrorResponseWithDetails resp) {
        AppLog.info(TAG, "ICA is downloaded for:" + resourceId);

        // A request whose resource is neither a desktop nor an application, such as a document,
        // reaches none of these branches, and the view is not told.
        if (request.getResource() == null) {
          view.notifyIcaDownloaded(resp.getDetails(), null, finalTime);
        } else if (request.getResource().matchesType(Resource.ResourceType.DESKTOP)) {
          view.notifyIcaDownloaded(resp.getDetails(), Resource.ResourceType.DESKTOP, finalTime);
        } else if (request.getResource().matchesType(Resource.ResourceType.APPLICATION)) {
          view.notifyIcaDownloaded(resp.getDetails(), Resource.ResourceType.APPLICATION, finalTime);
        }
      }

      @Override
      public void reportError(Response e) {
        view.onError(e.getErrorType());
      }
    });

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getExecutor().execute(useCase, request, dispatcher);
    }
  }

  /**
   * Expects the record, its store and its URL to exist; nothing here checks for null.
   */
  public String getStoreUrlString() {
    return services.getStoreRepository().getStoreInput(storeId).getStore().getUrl().toString();
  }

  @Override
  public void showResources(final List<Resource> resources) {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    Store store = null;
    final String userInput;

    if (storeRecord != null) {
      store = storeRecord.getStore();
      userInput = storeRecord.getUserInput();
    } else {
      userInput = null;
    }

    if (store == null) {
      view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
      return;
    }

    if ((resources != null && !resources.isEmpty()) && !areImagesLoaded(resources)) {
      view.showImagesLoading(resources);
      final UseCase useCase = getImageUseCase(store);

      if (useCase == null) {
        AppLog.error(TAG, "No usecase to download images");
        return;
      }
      final UserInputRequest2 requestImages = createRequest(useCase, userInput, store);

      imagesLoading = true;
      useCase.clearCancel();

      ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {

        @Override
        public void handleResponse(ErrorResponseWithDetails resp) {
          AppLog.info(TAG, "All Images Loaded");
          imagesLoading = false;
        }

        @Override
        public void reportError(Response e) {
          ErrorType errType = e.getErrorType();
          if (errType != null) {
            view.onError(errType);
          }
          imagesLoading = false;
        }
      });

      if (useReactiveExecutor) {
        Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, requestImages, dispatcher);
        if (disposable != null) disposables.add(disposable);
      } else {
        services.getExecutor().execute(useCase, requestImages, dispatcher);
      }
    }
  }

  /**
   * Gives the Base64 form of the SHA-256 hash without line breaks: 32 bytes become a 44-character
   * string ending in "=". A null input or a failed digest returns null, which clearCookies and
   * hasStoreChanged treat as nothing to compare.
   */
  String hashToBase64(String href) {
    if (href != null) {
      byte[] bytes = sha256Digest(href);
      if (bytes != null) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
      }
    }
    return null;
  }

  @Override
  public void showEmptyState() {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
      return;
    }

    final Store store = storeRecord.getStore();
    if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store instanceof StoreFrontStore) {
      ((StoreFrontStore) store).clearPendingInstalls();
    }
  }

  /**
   * Keeps at most one entry, because the map is cleared before each new id is stored. Example:
   * launching A gives id1, launching A again reuses id1, launching B gives id2 and drops A, and
   * then A gets a new id3. A fresh id is generated on every call even when a stored one is
   * returned.
   */
  public String getTransactionId(String resourceId) {
    String transactionId = DeviceInfo.generateTransactionId();
    if (transactionIds.containsKey(resourceId)) {
      return transactionIds.get(resourceId);
    }
    transactionIds.clear();
    transactionIds.put(resourceId, transactionId);
    return transactionId;
  }

  @Override
  public void clearCookies() {
    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (storeRecord == null) return;

    final Store store = storeRecord.getStore();
    if (store instanceof StoreFrontStore && store.isAggregated()) {
      // remember a hash of the store url
      SharedPreferences sharedPref = context.getSharedPreferences("StoreWebData", Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          // getStoreSignature returns null for stores that are not aggregated StoreFrontStore
          // ones, and then nothing is saved.
          String storeurlHash = hashToBase64(getStoreSignature());
          if (storeurlHash != null) {
            editor.putString("Data1", storeurlHash);
            editor.apply();
          }
        }
      }
    }
  }

  @Override
  public boolean canGoBack() {
    long current = services.currentTimeMillis();
    long lastRefreshTime = preferences.getLong("PreferenceEndpointsLastRefreshTime", UNSET_REFRESH_TIME);
    if (lastRefreshTime != UNSET_REFRESH_TIME.longValue() && current - lastRefreshTime <= ENDPOINT_REFRESH_INTERVAL_MS) {
      AppLog.debug(TAG, "Endpoints refresh is not required");
      return false;
    }
    AppLog.debug(TAG, "Found stale endpoints. Endpoints will be refreshed");
    updateEndpoints();
    return true;
  }

  public StoreBrowserView getView() {
    return view;
  }

  @Override
  public boolean canGoForward() {
    return services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_7624_android_enterprise, storeId);
  }

  @Override
  public void processPendingInstalls() {
    final IStoreRepository.StoreInput storeRecord = ServiceLocator.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
      return;
    }

    final Store store = storeRecord.getStore();
    if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store instanceof StoreFrontStore) {
      StoreFrontStore sfStore = (StoreFrontStore) store;
      Map<String, String> pendingInstalls = sfStore.getPendingInstalls();
      if (pendingInstalls != null && !pendingInstalls.isEmpty()) {
        for (Map.Entry<String, String> entry : pendingInstalls.entrySet()) {
          installApp(entry.getKey(), entry.getValue());
          sfStore.removePendingInstall(entry.getKey());
        }
      }
    }
  }

  /**
   * On WEB_CONFIG_FOUND, hands the view the login of the store captured at request time, the same
   * object the request carries. Other response types and errors are only logged or ignored.
   */
  void fetchWebConfig(String resourceId) {
    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CONFIG_WEB_STORE_IS_NULL);
      return;
    }
    final Store store = storeRecord.getStore();
    final String userInput = storeRecord.getUserInput();
    if (!isPresent(userInput)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CONFIG_WEB_USER_INPUT_IS_NULL);
      return;
    }

    final UseCase useCase = getWebConfigUseCase(store);
    if (useCase == null) {
      AppLog.error(TAG, "No usecase to provide web config");
      view.onError(ErrorType.ERROR_SF_WEB_CONFIG_NO_USECASE);
      return;
    }

    final UserInputRequest2 request = createRequest(useCase, userInput, store);
    useCase.clearCancel();
    UnhandledResponseCallback callback = new UnhandledResponseCallback() {
      @Override
      public void handleResponse(Response r) {
        if (r.getResponseType() != ResponseType.WEB_CONFIG_FOUND) return;

        AppLog.info(TAG, "got User name for store id" + store.getStoreId() + ";" + store.getUserLogin());
        view.saveWebConfigUser(resourceId, store.getUserLogin());
      }

      @Override
      public void reportError(Response e) {
        AppLog.error(TAG, "Error for Web Config User case" + store.getStoreId());
      }
    };

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, new ResponseDispatcher<>(callback));
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getLegacyExecutor().submit(useCase, request, callback);
    }
  }

  @Override
  public void navigateTo(String storeId) {
    webAuthStoreId = storeId;
    webAuthResponse = null;
  }

  UseCase getWebConfigUseCase(Store store) {
    return (store instanceof StoreFrontStore) ? useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_WEB_CONFIG) : null;
  }

  @Override
  public void refreshDiscoveryDocument() {
    fetchDiscoveryDocument();
  }

  @Override
  public void stopLoading() {
    final Store store = getCurrentStore();

    if (store instanceof StoreFrontStore) {
      StoreFrontStore storeFrontStore = (StoreFrontStore) store;
      AppLog.debug(TAG, "Fetching NGS information");
      NgsCookieParams params = new NgsCookieParams(storeFrontStore);

      services.getRxExecutor().executeWithObserver(services.getNgsCookieUseCase(), params, new DisposableObserver<UseCaseResponse>() {
        @Override
        public void onNext(UseCaseResponse value) {
          AppLog.debug(TAG, "Got onNext() response for NGSCookieUseCase, Response : " + value);
          if (value.getResponseType() == ResponseType.NGS_AAAC_COOKIE_SUCCESS) {
            refreshWebSaasPolicies();
          }
        }

        @Override
        public void onComplete() {
          AppLog.debug(TAG, "WebSaaSPolicyDownloader useCase has completed successfully.");
        }

        @Override
        public void onError(Throwable t) {
          AppLog.error(TAG, "WebSaaSPolicyDownloader useCase has ended with an error. Error : " + t);
        }
      });

    } else {
      AppLog.debug(TAG, "Store is not CitrixStoreFront");
    }
  }

  @Override
  public boolean isOffline() {
    final IStoreRepository.StoreInput storeRecord = ServiceLocator.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
      return true;
    }

    final Store store = storeRecord.getStore();
    if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store instanceof StoreFrontStore) {
      Map<String, String> pendingInstalls = ((StoreFrontStore) store).getPendingInstalls();
      if (pendingInstalls != null) {
        return pendingInstalls.isEmpty();
      }
    }
    return true;
  }

  @Override
  public void attachContext(Context context) {
    AppLog.info(TAG, "schedulePeriodicConfiguration: Started.");
    configurationService.schedulePeriodicConfig(context);
  }

  /**
   * Returns false when no hash has been saved. Returns true when a hash is saved but the current
   * store gives none, for example when it is no longer aggregated. Otherwise it compares the saved
   * and current hashes ignoring case. The preference is read and the hash computed twice.
   */
  public boolean hasStoreChanged() {
    if (getStoredWebData() != null) {
      if (hashToBase64(getStoreSignature()) != null) {
        return !getStoredWebData().equalsIgnoreCase(hashToBase64(getStoreSignature()));
      }
      return true;
    }
    return false;
  }

  @Override
  public String getCurrentUrl() {
    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    String cUrl = "";
    if (storeRecord == null) {
      return "";
    }
    Store store = storeRecord.getStore();
    return store != null ? store.getStoreId() : cUrl;
  }

  public boolean isStoreEnabled() {
    // setStoreEnabled keeps the flag as the StoreFront store's refreshing state.
    IStoreRepository.StoreInput storeRecord = ServiceLocator.getStoreRepository().getStoreInput(storeId);
    return storeRecord != null && storeRecord.getStore() instanceof StoreFrontStore
        && ((StoreFrontStore) storeRecord.getStore()).isRefreshing();
  }

  @Override
  public boolean openFileChooser(ValueCallback<Uri[]> paramValueCallback) {
    if (fileUploadEnabled) {
      view.openFileChooser(paramValueCallback);
    }
    return fileUploadEnabled;
  }

  /**
   * Runs the credential sync on a global coroutine and returns its Job. Returns null, running
   * nothing, when the record does not hold a StoreFrontStore.
   */
  kotlinx.coroutines.Job updateAccountDocument(final IStoreRepository.StoreInput storeRecord, final StoreFrontStore refreshedStore) {
    if (storeRecord != null && storeRecord.getStore() instanceof StoreFrontStore) {
      final StoreFrontStore currentStore = (StoreFrontStore) storeRecord.getStore();
      return KotlinUtilFunctionsKt.launchGlobalCoroutine(() -> syncStoreCredentials(refreshedStore, currentStore, storeRecord));
    }
    return null;
  }

  @Override
  public boolean hasPendingRequest() {
    return ReceiverHelper.PlatformHelper.isNetworkAvailable(context);
  }

  @Override
  public void submitForm(String storeIdentifier, String key, String value) {
    IStoreRepository.StoreInput r = ServiceLocator.getStoreRepository().getStoreInput(storeIdentifier);
    if (!isPresent(r)) {
      return;
    }
    Store s = r.getStore();
    if (s.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && s instanceof StoreFrontStore) {
      ((StoreFrontStore) s).addPendingInstall(key, value);
    }
  }

  String appendQueryAndFragment(String url, URI uri) {
    StringBuilder ret = new StringBuilder(url);
    if (uri.getQuery() != null) {
      ret.append("?");
      ret.append(uri.getQuery());
    }
    if (uri.getFragment() != null) {
      ret.append("#");
      ret.append(uri.getFragment());
    }
    return ret.toString();
  }

  @Override
  public void setCredentials(String adObject, String transactionId) {
    //adObject is of json type.

    if (!services.getCitrixFilesHelper().isShareFileInstalled()) {
      view.showLaunchWarning();
      view.showCommandStatus(transactionId, true);
    } else {
      Map<String, String> adMap = new HashMap<>();
      if (adObject != null) {
        try {
          JSONObject json = new JSONObject(adObject);
          adMap.put("command", json.getString("command"));
          if (json.has("itemUrl")) {
            adMap.put("itemUrl", json.getString("itemUrl"));
          }
        } catch (JSONException je) {
          AppLog.error(TAG, AppLog.getStackTrace(je));
        }
      }
      view.launchSessionWithParams(adMap, transactionId, false, false);
    }
  }

  @Override
  public SessionInfo getCurrentSessionInfo() {
    IStoreRepository.StoreInput storeRecord = ServiceLocator.getStoreRepository().getStoreInput(storeId);
    if (storeRecord != null) {
      return new SessionInfo(storeRecord);
    }
    return null;
  }

  /**
   * Publishes the first three apps as launcher shortcuts that open StoreWebActivity. The icon file
   * name is cut from the icon URL between the last "/" and the character before the last "-".
   * Example: "img/abc1-64" gives start 4 and end 7, so "abc". A URL without "-" throws, and
   * showStoreContent logs it.
   */
  void createAppShortcuts(ArrayList<StorefrontWebApi.StoreAppInfo> storeAppInfoList) {
    ArrayList<ShortcutInfoCompat> shortcutInfoList = new ArrayList<>();

    int shortcutsCount = Math.min(storeAppInfoList.size(), 3);
    for (int i = 0; i < shortcutsCount; i++) {

      Intent shortProfileIntent = new Intent(CitrixApplication.getApplication().getContext(), StoreWebActivity.class);

      String iconUrl = storeAppInfoList.get(i).getIconUrl();
      IconCompat icon = null;
      String filePath = getLocalImagePath(iconUrl != null
          ? iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.lastIndexOf("-") - 1) : null);

      // The storeID, appID and type extras identify the resource to open. FLAG_ACTIVITY_CLEAR_TOP
      // reuses an existing activity instead of stacking a new one.
      shortProfileIntent.setAction(Intent.ACTION_VIEW);
      shortProfileIntent.putExtra("storeID", getCurrentStore() != null ? getCurrentStore().getStoreId() : null);
      shortProfileIntent.putExtra("appID", storeAppInfoList.get(i).getId());
      shortProfileIntent.putExtra("type", "Application");
      shortProfileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      Bitmap iconBitmap;
      // Without a cached file the shortcut is built with a null icon.
      if (filePath != null && !filePath.isEmpty()) {
        //converting local path to URI
        Uri uri = Uri.parse(filePath);
        InputStream inputStream;
        try {
          inputStream = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException fnfex) {
          AppLog.error(TAG, "Exception while creating input stream for uri");
          inputStream = null;
        }
        //converting Uri to Drawable
        try {
          iconBitmap = ((BitmapDrawable) Drawable.createFromStream(inputStream, String.valueOf(uri))).getBitmap();
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException ioex) {
              AppLog.error(TAG, "Exception while closing input stream for uri");
            }
          }
        }
      } else {
        iconBitmap = null;
      }

      ShortcutInfoCompat.Builder shortcutBuilder =
          new ShortcutInfoCompat.Builder(CitrixApplication.getApplication().getContext(), storeAppInfoList.get(i).getId())
              .setShortLabel(storeAppInfoList.get(i).getName()).setLongLabel(storeAppInfoList.get(i).getName());
      if (iconBitmap != null) {
        icon = IconCompat.createWithBitmap(iconBitmap);
      }
      // The shortcut id is the app id, so publishing again replaces the earlier shortcut for the
      // same app.
      shortcutInfoList.add(shortcutBuilder.setIcon(icon).addCapabilityBinding("actions.intent.OPEN_APP_FEATURE").setIntent(shortProfileIntent).build());
    }

    try {
      // Only IllegalArgumentException is caught and logged, so one bad batch does not stop the
      // caller.
      ShortcutManagerCompat.addDynamicShortcuts(CitrixApplication.getApplication().getContext(), shortcutInfoList);
    } catch (IllegalArgumentException illegalArgumentException) {
      AppLog.error("Exception while adding App shortcuts", illegalArgumentException.getLocalizedMessage());
    }
  }

  @Override
  public void handleTeamsLaunch(String launchData, String transactionId) {
    if (!services.getPackageHelper().isPackageInstalled(context, "com.microsoft.teams")) {
      view.showTeamsInstallPrompt();
      view.notifyTeamsLaunchState(transactionId, true);
    } else {
      view.launchTeams(launchData, transactionId, false);
    }
  }

  /**
   * Publishes at most one desktop shortcut, the first in the list, with the fixed desktop drawable
   * as its icon.
   */
  void createDesktopShortcuts(ArrayList<StorefrontWebApi.StoreResourceInfo> storeResourceInfoList) {
    ArrayList<ShortcutInfoCompat> shortcutInfoList = new ArrayList<>();
    int shortcutsCount = Math.min(storeResourceInfoList.size(), 1);
    for (int i = 0; i < shortcutsCount; i++) {
      Intent shortProfileIntent = new Intent(CitrixApplication.getApplication().getContext(), StoreWebActivity.class);
      shortProfileIntent.setAction(Intent.ACTION_VIEW);
      shortProfileIntent.putExtra("storeID", getCurrentStore() != null ? getCurrentStore().getStoreId() : null);
      shortProfileIntent.putExtra("appID", storeResourceInfoList.get(i).getId());
      shortProfileIntent.putExtra("type", "Desktop");
      shortProfileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      shortcutInfoList.add(new ShortcutInfoCompat.Builder(CitrixApplication.getApplication().getContext(),
          storeResourceInfoList.get(i).getId())
          .setShortLabel(storeResourceInfoList.get(i).getName())
          .setLongLabel(storeResourceInfoList.get(i).getName())
          .setIcon(IconCompat.createWithResource(CitrixApplication.getAppContext(), R.drawable.desktop))
          .setIntent(shortProfileIntent).build());
    }

    try {
      ShortcutManagerCompat.addDynamicShortcuts(CitrixApplication.getApplication().getContext(), shortcutInfoList);
    } catch (IllegalArgumentException illegalArgumentException) {
      AppLog.error("Exception while adding Desktop shortcuts", illegalArgumentException.getLocalizedMessage());
    }
  }

  @Override
  public String getCookie(String id) {
    AppLog.info(TAG, "getInstalledAppsID3" + ":" + id);

    waitForRefresh();
    IStoreRepository storesRepository = ServiceLocator.getStoreRepository();
    String appStoreId = storesRepository.getStoreName(id);

    if (appStoreId != null) {
      Store s = storesRepository.getStoreInput(appStoreId).getStore();
      if (s instanceof StoreFrontStore) {
        if (services.getMdmSetupState() == 2) {
          AppLog.info(TAG, "current profile is work");
          return getAndroidInstalledAppsJson(s);
        }
        AppLog.info(TAG, "current profile is personal");
        return getInstalledAppsJson(s);
      }
    }
    return "";
  }

  @Override
  public String getUserAgent() {
    return webAuthStoreId;
  }

  /**
   * Example with 800x1280: "u#" becomes "u#screenwidth=800&screenheight=1280", "u?a=1" gets
   * "&screenwidth=800&screenheight=1280", and "u" gets "?screenwidth=800&screenheight=1280". The
   * "#" test comes first, so a URL ending in "#" takes no "?" even if it contains one.
   */
  String appendScreenSize(String url, ScreenSize screenSize) {
    if (url.endsWith("#")) {
      url += String.format("screenwidth=%d&screenheight=%d", screenSize.getWidth(), screenSize.getHeight());
    } else if (url.contains("?")) {
      url += String.format("&screenwidth=%d&screenheight=%d", screenSize.getWidth(), screenSize.getHeight());
    } else {
      url += String.format("?screenwidth=%d&screenheight=%d", screenSize.getWidth(), screenSize.getHeight());
    }
    return url;
  }

  @Override
  public void showConfirmation(String key, String message, boolean AddOrRemove) {
    String[] appInfo = key.split("\\@\\@");
    final String storeIdentifier = appInfo[0];
    final String resourceId = appInfo[1];

    AppLog.info(TAG, "Launch request fro Store:" + storeIdentifier + " for App:" + resourceId);

    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (storeRecord == null) {
      view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
      return;
    }
    final Store store = storeRecord.getStore();
    final String userInput = storeRecord.getUserInput();

    if (!isPresent(store)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_LAUNCH_APP_USER_INPUT_IS_NULL);
      return;
    }
    if (!isPresent(userInput)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_LAUNCH_APP_STORE_IS_NULL);
      return;
    }
    if (!store.getStoreId().equals(storeIdentifier)) {
      AppLog.error(TAG, "Store ID mismatch " + storeIdentifier + ": " + store.toString());
      view.onError(ErrorType.ERROR_SF_WEB_LAUNCH_STORE_ID_MISMATCH);
      return;
    }

    final Resource resource = findResource(store, resourceId);
    final UseCase useCase = getFavoriteUseCase(store);
    if (useCase == null) {
      return;
    }

    ResolvedStoreRequest request = createDownloadRequest(useCase, userInput, store, resource);
    request.setAutoSelect(AddOrRemove);
    useCase.clearCancel();

    ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
      @Override
      public void handleResponse(ErrorResponseWithDetails resp) {
        AppLog.info(TAG, "Resource is added/removed as favorite:" + resource.toString());
        view.notifyFavouriteChanged(key, message, AddOrRemove, true);
        view.updateFavourite(resource, AddOrRemove);
      }

      @Override
      public void reportError(Response e) {
        view.notifyFavouriteChanged(key, message, AddOrRemove, false);
        view.onError(e.getErrorType());
      }
    });

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getExecutor().execute(useCase, request, dispatcher);
    }
  }

  @Override
  public void registerPushDevice(final String id, final CompositeDisposable subscription) {
    final ObservableUseCase<IStoreRepository.StoreInput, PushRegistrationResult> cloudPushParamsUseCase = new PushRegistrationUseCase();
    final IStoreRepository.StoreInput record = services.getStoreRepository().getStoreInput(id);

    DisposableObserver observer = new DisposableObserver<PushRegistrationResult>() {
      @Override
      public void onNext(PushRegistrationResult params) {
        AppLog.verbose(TAG, "Device registration onNext");
        if (!authDomainChangeEnabled) {
          registerDrsRefresh(record, subscription);
        }
      }

      @Override
      public void onComplete() {
        AppLog.verbose(TAG, "Device registration completed");
      }

      @Override
      public void onError(Throwable e) {
        AppLog.debug(TAG, "Device registration failed with error:" + e.getMessage());
        if (!authDomainChangeEnabled) {
          registerDrsRefresh(record, subscription);
        }
      }
    };

    cloudPushParamsUseCase.execute(record, observer);
    subscription.add(observer);
  }

  @Override
  public XMAdapter.InstallAppResult installApp(String resourceLaunchParams, String transactionId) {
    String[] appInfo = resourceLaunchParams.split("\\@\\@");
    String storeIdUrl = appInfo[0];
    String fetchedResourceId = appInfo[1];
    IStoreRepository storesRepository = ServiceLocator.getStoreRepository();
    String appStoreId = storesRepository.getStoreName(storeIdUrl);
    if (appStoreId != null) {
      Store appStore = storesRepository.getStoreInput(appStoreId).getStore();
      if (appStore instanceof StoreFrontStore) {
        Resource resource = findResource(appStore, fetchedResourceId);
        if (resource instanceof SfResource && resource.supportsClientType(Resource.ClientType.ANDROID)) {
          AppLog.info(TAG, "Requesting app install");
          mobileAppController.routeAppLaunch(true, resourceLaunchParams, resource, transactionId, fetchedResourceId, false);
        } else {
          view.notifyInstallResult(transactionId, XMAdapter.InstallAppResult.RESULT_SUCCESS);
        }
        return XMAdapter.InstallAppResult.RESULT_SUCCESS;
      }
    }
    view.notifyInstallResult(transactionId, XMAdapter.InstallAppResult.RESULT_ERROR);
    return XMAdapter.InstallAppResult.RESULT_ERROR;
  }

  @Override
  public void launchApp(String storeIdentifier, String resourceId) {
    authenticateAndNotify(storeIdentifier, resourceId, false);
  }

  @Override
  public void refreshPage() {
    view.showProgress();
    refreshing = true;
  }

  @Override
  public void showToast(String message) {
    synchronized (authLock) {
      webAuthStoreId = message;
      notifyAuthResult();
    }
  }

  /**
   * The transaction id goes into the request, and the same id is used by the start event and by
   * later success or error events. The start event is sent after the use case is submitted, when
   * the session-launch-event flag is on and the store is a StoreFrontStore.
   */
  void downloadIcaAndLaunch(Store store, String userInput, Resource resource, String resourceId, boolean isLeaseLaunch) {
    UseCase useCase = getDownloadIcaUseCase(store);
    if (useCase == null) {
      return;
    }
    ResolvedStoreRequest request = createDownloadRequest(useCase, userInput, store, resource);
    String transactionId = getTransactionId(resourceId);
    request.setResult(transactionId);
    useCase.clearCancel();
    ResponseDispatcher dispatcher = new ResponseDispatcher<>(createIcaCallback(store, userInput, resource, resourceId, isLeaseLaunch));
    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getExecutor().execute(useCase, request, dispatcher);
    }
    if (sessionLaunchEventEnabled && store instanceof StoreFrontStore) {
      IcaDownloadInfo event = new IcaDownloadInfo(transactionId, IcaDownloadErrors.Companion.getStartInfo(), resource.getTitle(), "start");
      CasEventHandler.sendIcaDownload(storeId, event);
    }
  }

  @Override
  public String getCurrentStoreID() {
    return storeId;
  }

  @Override
  public String getStoreUrl() {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    String finalUrl = "";
    if (storeRecord == null) {
      return "";
    }

    final Store store = storeRecord.getStore();
    if (store instanceof StoreFrontStore) {
      URL sfUrl = ((StoreFrontStore) store).getServiceUrl();
      if (sfUrl != null) {
        String tempStoreUrl = sfUrl.toExternalForm();
        if (tempStoreUrl.endsWith("/")) {
          finalUrl = tempStoreUrl;
        } else {
          finalUrl = tempStoreUrl.substring(0, tempStoreUrl.lastIndexOf("/") + 1);
        }
      }
    }

    return finalUrl;
  }

  @Override
  public void setFullscreen(boolean mode) {
    for (UseCase u : useCases.values())
      u.cancelExecution();

    services.getLegacyExecutor().clear();

    // cancel any observable subscriptions
    if (mode) {
      disposables.dispose();
    } else {
      disposables.clear();
    }

    MobileAppController controller = this.mobileAppController;
    if (controller != null) {
      controller.cancelScope();
    }
  }

  @Override
  public void showMessage(String message) {
    final String resourceId = message;
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);

    if (storeRecord == null) {
      view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
      view.hideProgress();
      return;
    }
    final Store store = storeRecord.getStore();
    final DetectedStoreRequest request = services.createRefreshRequest(store.getAddress(), store);
    final UseCase useCase = useCases.get(StoreBrowserContract.UseCases.REFRESH);
    useCase.clearCancel();

    ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
      @Override
      public void handleResponse(ResponseWithErrorType resp) {
        AppLog.info(TAG, "RefreshStore Successful");
        releaseRefreshLock();
        view.hideProgress();
        view.notifyStoreRefreshed(resourceId);
      }

      @Override
      public void reportError(ResponseWithErrorType e) {
        AppLog.error(TAG, "RefreshStore All UnSuccessful :" + e.toString());
        releaseRefreshLock();
        view.hideProgress();
      }
    });

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getExecutor().execute(useCase, request, dispatcher);
    }
  }

  @Override
  public void hideKeyboard() {
    AppLog.info(TAG, "Set cache ready true");
    Store store = getCurrentStore();
    if (store instanceof StoreFrontStore) {
      final StoreFrontStore storeFrontStore = (StoreFrontStore) store;
      Completable.fromCallable(() -> persistStore(storeFrontStore))
          .subscribeOn(Schedulers.io())
          .subscribe(() -> { }, t -> AppLog.error(TAG, "Persist store failed: " + t));
    }
  }

  /**
   * isCasTokenFetching blocks a second fetch while one is running. Every callback clears it, so a
   * failed fetch can be retried. casTokenNeeded is cleared only on SF_CAS_TICKET_FOUND. Both
   * handleResponse overloads repeat the same logic, so either response class is handled.
   */
  void needsRefreshCheck() {
    final Store s = getCurrentStore();

    if (s instanceof StoreFrontStore) {
      final StoreFrontStore sfStore = (StoreFrontStore) s;
      if (sfStore.isCasTokenFetching()) return;
      sfStore.setCasTokenFetching(true);
      final UseCase useCase = ServiceLocator.getCasTokenUseCase();
      final UserInputRequest2 request = services.createStoreRequest(useCase, s.getAddress(), s);
      useCase.clearCancel();

      ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
        @Override
        public void handleResponse(ErrorResponseWithDetails resp) {
          sfStore.setCasTokenFetching(false);
          if (resp.getResponseType() == ResponseType.SF_CAS_TICKET_FOUND) {
            sfStore.setCasTokenNeeded(false);
          }
        }

        @Override
        public void reportError(Response e) {
          sfStore.setCasTokenFetching(false);
          AppLog.debug(TAG, "Error while fetching  cas Token");
        }

        @Override
        public void handleResponse(Response resp) {
          sfStore.setCasTokenFetching(false);
          if (resp.getResponseType() == ResponseType.SF_CAS_TICKET_FOUND) {
            sfStore.setCasTokenNeeded(false);
          }
        }
      });

      if (useReactiveExecutor) {
        Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
        if (disposable != null) disposables.add(disposable);
      } else {
        services.getExecutor().execute(useCase, request, dispatcher);
      }
    }
  }

  /**
   * With the policy-signing flag on, the launch is refused when the store has no policy secure URI
   * or its stored policy value is expired. An existing policy is then deleted in the background,
   * the view gets a null URL and a failed launch, and ERROR_POLICY_SIGNING_VALIDATION_FAILED is
   * shown. Otherwise the SaaS URL use case fetches the URL. Stores without that use case get a
   * toast and no launch-state update.
   */
  void launchSaasApp(final Store store, final Resource resource, final String userInput, final String resourceId,
                     final Boolean isLeaseLaunch) {

    if ((store != null) && (store instanceof StoreFrontStore)) {
      StoreFrontStore storeFrontStore = (StoreFrontStore) store;

      boolean isPolicyDocSigningEnabled = services.getFeatureFlags().isFeatureEnabled(R.string.RFANDROID_9886_policy_doc_signing,
          storeFrontStore.getStoreId());

      WebSaasPolicyHelper policyHelper = WebSaasPolicyHelper.getInstance();
      // Block the launch when the signed policy is missing or fails validation
      if (isPolicyDocSigningEnabled && (storeFrontStore.getPolicySecureUri() == null
          || policyHelper.isExpired(policyHelper.getStoreValue(storeFrontStore.getStoreId())))) {
        if (WebSaaSPolicyRepository.getInstance().getPolicy(storeFrontStore.getStoreId()) != null) {
          removeWebSaasPolicyAsync(storeFrontStore);
        }
        view.updateSaasUrl(resourceId, null);
        view.updateLaunchState(resourceId, false);
        view.onError(ErrorType.ERROR_POLICY_SIGNING_VALIDATION_FAILED);
        return;
      }
    }

    UseCase useCase = getSaasAppUrlUseCase(store);
    if (useCase == null) {
      Toast.makeText(CitrixApplication.getApplication(),
          "SaaS app launch not yet supported for WI store..", Toast.LENGTH_LONG).show();
      return;
    }

    ResolvedStoreRequest request = createDownloadRequest(useCase, userInput, store, resource);
    useCase.clearCancel();

    ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {

      @Override
      public void handleResponse(ErrorResponseWithDetails resp) {
        AppLog.info(TAG, "Saas App Url is:" + resp.getDetails());
        view.updateSaasUrl(resourceId, resp.getDetails());
        if (isLeaseLaunch) {
          view.updateLaunchState(resourceId, true);
        } else {
          view.updateLaunchStateAsync(resourceId, true);
        }
      }

      @Override
      public void reportError(Response e) {
        view.updateSaasUrl(resourceId, null);
        view.updateLaunchState(resourceId, false);
        view.onError(e.getErrorType());
      }
    });

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
      if (disposable != null) {
        disposables.add(disposable);
      }
    } else {
      services.getExecutor().execute(useCase, request, dispatcher);
    }
  }

  @Override
  public void checkStoreChanged() {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
      return;
    }

    final Store store = storeRecord.getStore();
    if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store instanceof StoreFrontStore && store.isAggregated()) {
      if (isStoreEnabled()) {
        if (hasStoreChanged()) {
          configLoader.clearWebData();
          view.reloadPage();
        } else {
          configLoader.clearWebData();
        }
      } else if (services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_4721_removetransitions, storeId)) {
        if (hasStoreChanged()) {
          view.reloadPage();
        }
        configLoader.clearWebData();
      } else {
        configLoader.clearWebData();
        if (services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_3782_accounts_page_looping_issue, storeId)) {
          onLogoff("", JavaScriptService.LogoffReason.logoff);
        } else {
          setFullscreen(false);
          view.showLogoffScreen("", JavaScriptService.LogoffReason.logoff);
        }
      }
    }
  }

  @Override
  public UseCaseFactory getDownloadManager() {
    return services;
  }

  /**
   * Only one telemetry launch at a time. The executor is shut down right after scheduling, but it
   * terminates only once the delayed task has run, and a second request in that window is skipped.
   */
  void scheduleTelemetryLaunch(StoreFrontStore store, Resource resource, String resourceId, int delayMins) {
    if (telemetryExecutor == null || telemetryExecutor.isTerminated()) {
      telemetryExecutor = Executors.newScheduledThreadPool(1);
      try {
        telemetryExecutor.schedule(() -> runTelemetryLaunch(store, resource, resourceId), delayMins, TimeUnit.MINUTES);
      } catch (Exception e) {
        AppLog.error(TAG, "Execute telemetry launch with exception");
      } finally {
        telemetryExecutor.shutdown();
      }
    } else {
      AppLog.error(TAG, "Telemetry launch already run. Skip this launch");
    }
  }

  /**
   * The order matters. The client is created, unbinding any bound one, before the dialog is shown,
   * because the dialog's cancel acts on leaseLaunch. initialize receives the dialog so it can use
   * it. The sync time is recorded either way. If initialization fails while binding is in
   * progress, this method does nothing further. If it fails with no binding in progress, the
   * launch handler reports CLMSERVICE_BIND_FAILED.
   */
  void startLeaseLaunch(StoreFrontStore store, Resource resource, String resourceId) {
    SfResource sfResource = (SfResource) resource;
    String transactionId = getTransactionId(resourceId);
    LeaseLaunchHandler launchParams = createLaunchParams(resource, store, resourceId);
    leaseLaunch = createLeaseLaunch(transactionId, launchParams, Boolean.FALSE);
    LeaseLaunchProgressDialog leaseWaitDialog = view.createLeaseDialog();
    showLeaseWaitDialog(leaseWaitDialog, sfResource, resourceId);

    final boolean isCLMClientInit = leaseLaunch.initialize(leaseWaitDialog);

    // checkTelemetryLaunch judges feasibility from this last sync time, in minutes.
    ServiceLocator.getStoreRepository().setSyncTime(store, TelemetryLaunchUtils.Companion.getCurrentTimeInMinutes());

    if (isCLMClientInit) {
      CasEventHandler.sendPostLaunch(storeId, Constants.CasEvents.SESSION_MANAGER_LEASE_RESOLUTION, "Start",
          "SessionManager.LeaseResolution.Start", "Beginning lease resolution.");
      AppLog.debug(TAG, "CL Launch called with: %s", leaseLaunch.getTransactionId());
      leaseLaunch.launch(sfResource, store, false);
    } else if (!leaseLaunch.getBindingInProgress().get()) {
      AppLog.error(TAG, "CLM Service initialize failed, onError with: %s", transactionId);
      launchParams.handleLaunchError(this, transactionId, LeaseLaunchErrorType.CLMSERVICE_BIND_FAILED.getCode());
    }
  }

  @Override
  public void attachWebView(WebView webView) {
    this.webView = webView;
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(jsService = new JavaScriptService(view, this, null), JS_BRIDGE_NAME);
    view.attachWebView(webView);
  }

  @Override
  public JavaScriptService getJavaScriptService() {
    return jsService;
  }

  @Override
  public boolean isWindowOpenSupported() {
    return services.getFeatureFlags().isFeatureEnabled(R.string.iwsand_290_window_open_support, storeId);
  }

  /**
   * Runs only for a StoreFrontStore with an IdP client config URI. Every result is only logged.
   */
  void downloadIdpConfiguration() {
    AppLog.debug(TAG, "Downloading IDP configuration");
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (storeRecord != null && storeRecord.getStore() instanceof StoreFrontStore
        && ((StoreFrontStore) storeRecord.getStore()).getIdpClientConfigUri() != null) {
      StoreFrontStore storeFront = (StoreFrontStore) storeRecord.getStore();
      NgsCookieParams request = new NgsCookieParams(storeFront);
      services.getRxExecutor().executeWithObserver(services.getIdpConfigurationUseCase(), request, new DisposableObserver<UseCaseResponse>() {
        @Override
        public void onNext(UseCaseResponse value) {
          AppLog.debug(TAG, "Got onNext() for download Idp Configuration, Response : " + value);
        }

        @Override
        public void onComplete() {
          AppLog.debug(TAG, "Download Idp Configuration has completed successfully");
        }

        @Override
        public void onError(Throwable t) {
          AppLog.error(TAG, "Download Idp Configuration has ended with an error, Error : " + t);
        }
      });
    }
  }

  void openStoreFrontUi(StoreFrontStore sfStore) {
    String storeWebUi = sfStore.getWebUrl();
    URI storeUri = sfStore.getServiceUri();
    if (storeWebUi == null) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_SF_WEBUI_URL_NULL);
      return;
    }
    ScreenSize screenSize = AndroidUtil.getScreenSize();
    String url = appendQueryAndFragment(appendScreenSize(appendQueryAndFragment(storeWebUi, storeUri), screenSize), storeUri) + "#/";
    view.openUrl(url);
  }

  @Override
  public void updateAccount(String resourceId) {
    final IStoreRepository.StoreInput record = services.getStoreRepository().getStoreInput(storeId);
    if (record == null) return;

    Store store = record.getStore();
    if (store.getUserLogin() != null && !store.getUserLogin().isEmpty()) {
      view.saveWebConfigUser(resourceId, store.getUserLogin());
    } else {
      // fall back to web authentication when the web config user is not known yet
      authenticateAndNotify(store.getStoreId(), resourceId, true);
    }
  }

  @Override
  public void showSnackbar(String resourceId) {
    Store store = services.getStoreRepository().getStoreInput(storeId).getStore();
    Resource resource = findResource(store, resourceId);
    if (resource != null) {
      AppLog.debug(TAG, "Launch resource from enumeration service.");
      openResource(store, resource, false, "", "");
    } else {
      // fall back to the resource json cached in shared preferences
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
      Resource cachedResource = new Gson().fromJson(sharedPreferences.getString(resourceId, ""), SfResource.class);
      if (cachedResource != null) {
        openResource(store, cachedResource, false, "", "");
      }
    }
  }

  /**
   * Returns true only when a download was started. Example: a refresh 40 minutes ago is 2,400,000
   * ms old, within the hour, so nothing is fetched and false is returned. A successful download
   * stores the time. An error deletes the policy, writes -1 to force the next attempt and marks
   * the store unrefreshed.
   */
  public boolean refreshWebSaasPolicies() {
    long current = services.currentTimeMillis();
    long lastRefreshTime = preferences.getLong("PreferenceWebSaaSPolicyLastRefreshTime", UNSET_REFRESH_TIME);
    if (lastRefreshTime != UNSET_REFRESH_TIME.longValue() && current - lastRefreshTime <= POLICY_REFRESH_INTERVAL_MS) {
      AppLog.debug(TAG, "Web and SaaS policies refresh not required");
    } else {
      final Store store = getCurrentStore();

      if (store instanceof StoreFrontStore) {
        final StoreFrontStore storeFrontStore = (StoreFrontStore) store;
        AppLog.debug(TAG, "Fetching Web and SaaS policies");
        NgsCookieParams params = new NgsCookieParams(storeFrontStore);

        services.getRxExecutor().executeWithObserver(services.getWebSaasPolicyUseCase(), params, new DisposableObserver<UseCaseResponse>() {
          @Override
          public void onNext(UseCaseResponse value) {
            AppLog.debug(TAG, "Got onNext() response for WebSaaSPolicyDownloader, Response : " + value);

            if (value.getResponseType() == ResponseType.WEB_SAAS_POLICY_DOWNLOAD_SUCCESS) {
              AppLog.debug(TAG, "Updating Web and SaaS policy refresh time in preference");
              preferences.putLong("PreferenceWebSaaSPolicyLastRefreshTime", services.currentTimeMillis());
            }
          }

          @Override
          public void onComplete() {
            AppLog.debug(TAG, "WebSaaSPolicyDownloader useCase has completed successfully.");
            // The store is marked refreshed on completion even if no onNext reported
            // WEB_SAAS_POLICY_DOWNLOAD_SUCCESS.
            storeFrontStore.setPolicyRefreshed(true);
          }

          @Override
          public void onError(Throwable t) {
            AppLog.error(TAG, "WebSaaSPolicyDownloader useCase has ended with an error. Error : " + t);
            removeWebSaasPolicyAsync(storeFrontStore);
            preferences.putLong("PreferenceWebSaaSPolicyLastRefreshTime", -1L);
            storeFrontStore.setPolicyRefreshed(false);
          }
        });
        return true;
      }
      AppLog.debug(TAG, "Store is not CitrixStoreFront");
    }
    return false;
  }

  /**
   * Opens the WebInterfaceStore's URL as it stands, with no screen size or fragment added.
   */
  void openWiStoreUrl(WebInterfaceStore ws) {
    view.openUrl(ws.getUrl().toExternalForm());
  }

  @Override
  public String resolveUrl(String id) {
    AppLog.info(TAG, "getInstalledAppsID" + ":" + id);
    waitForRefresh();
    IStoreRepository storesRepository = ServiceLocator.getStoreRepository();
    String appStoreId = storesRepository.getStoreName(id);
    StringBuilder str = new StringBuilder();
    if (appStoreId != null) {
      Store s = storesRepository.getStoreInput(appStoreId).getStore();
      List<String> resources = services.getSecureHubHelper().getEnrolledPackages(context);
      if (resources != null && !resources.isEmpty()) {
        for (String resource : resources) {
          if (s instanceof StoreFrontStore) {
            String[] resourceInfo = resource.split("#");
            if (!resourceInfo[0].isEmpty()) {
              Resource resourceApp = ((StoreFrontStore) s).findAndroidResource(resourceInfo[0]);
              if (resourceApp instanceof SfResource) {
                str.append(resourceApp.getResourceId());
                str.append(";");
              }
            }
          }
        }
      }
    }
    return str.toString();
  }

  @Override
  public void handleBackForwardNavigation() {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_IS_NULL);
      return;
    }

    final Store store = storeRecord.getStore();
    if (store.getWebUrl() == null) {
      view.onError(ErrorType.ERROR_CURRENT_STORE_DOES_NOT_HAVE_WEBUI);
      return;
    }

    if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store instanceof StoreFrontStore) {
      view.resetStoreState();
      openStoreFrontUi((StoreFrontStore) store);
      return;
    }
    if (store.getStoreType() == Store.StoreType.CITRIX_WI_STORE && store instanceof WebInterfaceStore) {
      openWiStoreUrl((WebInterfaceStore) store);
      return;
    }
    view.onError(ErrorType.ERROR_SWEBVIEW_CURRENT_STORE_INVALID_STORES);
  }

  @Override
  public String buildAuthUrl(final String param) {
    //param is imgResourceName
    if (services.getStoreRepository().getStoreInput(storeId) == null) {
      return null;
    }

    String imagePath = getLocalImagePath(param);
    if (imagePath != null && !imagePath.isEmpty()) {
      try {
        return "data:image/png;base64," + Base64Helper.encode(FileUtils.readFileToByteArray(new File(imagePath.substring(7))));
      } catch (IOException ioException) {
        return "";
      }
    }
    return "";
  }

  /**
   * Takes the ajax use case from the factory rather than the map; stores other than
   * StoreFrontStore get null.
   */
  UseCase getAjaxUseCase(Store store) {
    return (store instanceof StoreFrontStore) ? services.getAjaxUseCase() : null;
  }

  /**
   * The resource must be an SfResource, since it is cast directly. The outcome is only logged
   * after the dispatcher's default handling.
   */
  void recordLaunch(Resource resource) {
    URL url = ((SfResource) resource).getFallbackUrl();
    UseCase useCase = services.getRecordLaunchUseCase();
    RecordLaunchParams params = new RecordLaunchParams(url, storeId);
    ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {

      @Override
      public void handleResponse(LaunchRecordResponse resp) {
        super.handleResponse(resp);
        AppLog.debug(TAG, "Record launch success for: " + resource.getTitle());
      }

      @Override
      public void reportError(LaunchRecordResponse resp) {
        super.reportError(resp);
        AppLog.error(TAG, "Record launch failed for : " + resource.getTitle());
      }
    });

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, params, dispatcher);
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getExecutor().execute(useCase, params, dispatcher);
    }
  }

  @Override
  public void forwardMessage(Message msg) {
    view.forwardMessage(msg);
  }

  /**
   * The observer is added to the caller's subscription so that it is disposed along with the
   * registration observer. The results are only logged.
   */
  void registerDrsRefresh(IStoreRepository.StoreInput record, CompositeDisposable subscription) {
    final ObservableUseCase<IStoreRepository.StoreInput, PushRegistrationParams> cloudPushParamsRefetchUseCase =
        createPushParamsRefetchUseCase();
    DisposableObserver params = new DisposableObserver<PushRegistrationParams>() {
      @Override
      public void onNext(PushRegistrationParams params) {
        AppLog.verbose(TAG, "DRS needed data refresh onNext");
      }

      @Override
      public void onComplete() {
        AppLog.verbose(TAG, "DRS needed data refresh completed");
      }

      @Override
      public void onError(Throwable e) {
        AppLog.debug(TAG, "DRS needed data refresh failed with error:" + e.getMessage());
      }
    };
    cloudPushParamsRefetchUseCase.execute(record, params);
    subscription.add(params);
  }

  @Override
  public MobileAppController getAppController() {
    return mobileAppController;
  }

  @Override
  public void launchResource(String launchParams, String resourceId, boolean isLeaseLaunch) {
    boolean isShieldEnabled = services.getFeatureFlags().isFeatureEnabled(R.string.KVLR_839_Shield, storeId);
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (!isPresent(storeRecord)) {
      notifyLaunchResult(resourceId, false, isLeaseLaunch);
      view.onError(ErrorType.ERROR_SWEBVIEW_LAUNCH_APP_USER_INPUT_IS_NULL);
      return;
    }
    final Store store = storeRecord.getStore();
    final String userInput = storeRecord.getUserInput();
    if (!isPresent(userInput)) {
      notifyLaunchResult(resourceId, false, isLeaseLaunch);
      view.onError(ErrorType.ERROR_SWEBVIEW_LAUNCH_APP_STORE_IS_NULL);
      return;
    }

    final LeaseLaunchUtils.Companion leaseLaunchUtils = LeaseLaunchUtils.Companion;
    String resourceLaunchParams;
    SfResource sfResource;
    // isStandardLaunchParams tells the "@@" form from the JSON form; only lease launches may carry
    // JSON.
    if (isLeaseLaunch && !leaseLaunchUtils.isStandardLaunchParams(launchParams)) {
      // Lease launch carries the resource itself in the launch parameters
      if (!(store instanceof StoreFrontStore)) {
        AppLog.error(TAG, "Launch resource bridge only support cloud store");
        notifyLaunchResult(resourceId, false, true);
        return;
      }

      StoreFrontStore storeFrontStore = (StoreFrontStore) store;
      ResourceJsonParser parser = new ResourceJsonParser(launchParams);
      try {
        sfResource = parser.parseResource(storeFrontStore.getRemoteUri());
      } catch (JSONException jsonException) {
        AppLog.error(TAG, "JSONException happens when parser resource from launch parameters.");
        notifyLaunchResult(resourceId, false, true);
        view.onError(ErrorType.ERROR_INVALID_RESOURCE_PARAMETER);
        return;
      }

      if (storeFrontStore.isOffline()) {
        if (isShieldEnabled && leaseLaunchUtils.isLeaseSupported(sfResource, storeFrontStore)) {
          AppLog.debug(TAG, "Set resource launch preference to lease only when store offline.");
          leaseLaunchUtils.setLaunchPreference(sfResource, "LeaseOnly");
          startLeaseLaunch(storeFrontStore, sfResource, resourceId);
        } else {
          AppLog.error(TAG, "Resource is not support to launch in offline mode.");
          notifyLaunchResult(resourceId, false, true);
          view.onError(ErrorType.ERROR_OFFLINE_LAUNCH_UNSUPPORTED);
        }
        return;
      }
      String appId = sfResource.getResourceId();
      resourceLaunchParams = store.getStoreId() + "@@" + appId;
      AppLog.debug(TAG, "Regenerate launchAppParams when store online: " + resourceLaunchParams);
    } else {
      sfResource = null;
      resourceLaunchParams = launchParams;
    }

    // Both parts are required; params without "@@" throw when appInfo[1] is read.
    String[] appInfo = resourceLaunchParams.split("\\@\\@");
    String storeIdUrl = appInfo[0];
    String fetchedResourceId = appInfo[1];
    if (!store.getStoreId().equals(storeIdUrl)) {
      AppLog.error(TAG, "Store ID mismatch " + storeIdUrl + ": " + store.toString());
      notifyLaunchResult(resourceId, false, isLeaseLaunch);
      view.onError(ErrorType.ERROR_SF_WEB_LAUNCH_STORE_ID_MISMATCH);
      return;
    }

    Resource resource = findResource(store, fetchedResourceId);

    if (resource != null) {
      AppLog.debug(TAG, "Launch resource from enumeration service.");
      openResource(store, resource, isLeaseLaunch, resourceId, userInput);
    } else if (store instanceof StoreFrontStore && !((StoreFrontStore) store).hasResourceDocument()) {
      AppLog.debug(TAG, "Enumeration service hasn't run for store, relaunch it again");
      view.showProgress();
      fetchResourceDocumentThenLaunch(store, launchParams, resourceId, isLeaseLaunch);
    } else if (isShieldEnabled && isLeaseLaunch && sfResource != null
        && LeaseLaunchUtils.Companion.isLeaseSupported(sfResource, store)) {
      openResource(store, sfResource, true, resourceId, userInput);
    } else {
      notifyLaunchResult(resourceId, false, isLeaseLaunch);
      view.onError(ErrorType.ERROR_RESOURCE_UNAVAILABLE);
    }
  }

  /**
   * Only aggregated StoreFrontStore stores have a signature, namely the repository's current store
   * URL. For all other stores clearCookies and hasStoreChanged have nothing to hash.
   */
  String getStoreSignature() {
    final IStoreRepository storeRepository = services.getStoreRepository();
    final IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
    if (storeRecord == null) return null;
    final Store store = storeRecord.getStore();
    if (store instanceof StoreFrontStore && store.isAggregated()) {
      return storeRepository.getCurrentStoreUrl();
    }
    return null;
  }

  @Override
  public SessionInfo getSessionInfo(String storeIdentifier) {
    IStoreRepository.StoreInput storeRecord = ServiceLocator.getStoreRepository().getStoreInput(storeIdentifier);
    if (storeRecord != null) {
      return new SessionInfo(storeRecord);
    }
    return null;
  }

  /**
   * A client that is still bound is unbound before it is replaced. It is cancelled first only if
   * it is a telemetry launch, so a user's lease launch is not cancelled here. The new client gets
   * this presenter for its callbacks.
   */
  public CLMClient createLeaseLaunch(String transactionId, LeaseLaunchHandler launchParams, Boolean isTeleLaunch) {
    if (leaseLaunch != null && leaseLaunch.getBound().get()) {
      AppLog.debug(TAG, "Client is still bound the service before use.");
      if (leaseLaunch.isTelemetryLaunch()) {
        AppLog.debug(TAG, "Telemetry launch is still in running, cancel it to start lease launch");
        leaseLaunch.cancelLaunch();
      }
      leaseLaunch.unbindService();
    }

    return new CLMClient(transactionId, launchParams, this, isTeleLaunch);
  }

  @Override
  public void onLogoff(final String storeIdentifier, final JavaScriptService.LogoffReason reason) {
    final IStoreRepository storesRepository = ServiceLocator.getStoreRepository();
    view.showProgress();
    setFullscreen(false);

    final IStoreRepository.LogoutState logoutState = IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners;
    storesRepository.setLogoutState(logoutState);

    final UseCase u = useCases.get(StoreBrowserContract.UseCases.LOGOFF_ALL);
    final EmptyRequest r = ServiceLocator.createLogoffRequest();
    u.clearCancel();

    ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
      @Override
      public void handleResponse(ResponseWithErrorKind resp) {
        AppLog.info(TAG, "LogOff All Successful");
        MDMHelper.clearCache();
        view.hideProgress();
        view.showLogoffScreen(storeIdentifier, reason);
        configLoader.clearWebData();
        storesRepository.setLogoutState(logoutState);
      }

      @Override
      public void reportError(ResponseWithErrorKind e) {
        AppLog.println(TAG, "LogOff All UnSuccessful :" + e.toString(), 6);
        view.hideProgress();
        view.showLogoffError(storeIdentifier, reason);
        storesRepository.setLogoutState(logoutState);
      }
    });

    if (useReactiveExecutor) {
      Disposable disposable = services.getRxExecutor().executeWithCallback(u, r, dispatcher);
      if (disposable != null) disposables.add(disposable);
    } else {
      services.getExecutor().execute(u, r, dispatcher);
    }
  }

  @Override
  public void onMobileAppInstallResult(String resourceId, boolean installed, boolean launchAfterInstall) {
    mobileAppController.handleInstallResult(resourceId, installed, launchAfterInstall);
  }

  /**
   * On success, the success event is sent first. A "RETRY" detail opens the retry dialog instead
   * of launching. A lease launch resets its preference, is reported, and may schedule a telemetry
   * launch. An open retry dialog is then closed. On error, a missing error type becomes
   * ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR. The failure is reported only when
   * tryLeaseLaunchFallback started no lease fallback.
   */
  UnhandledResponseCallback createIcaCallback(final Store store, final String userInput, final Resource resource,
                                              final String resourceId, final boolean isLeaseLaunch) {
    return new UnhandledResponseCallback() {
      @Override
      public void handleResponse(ErrorResponseWithDetails resp) {
        AppLog.info(TAG, "ICA is downloaded:" + resource.toString());
        sendLaunchEvent(store, resource, resourceId, null);
        // getDetails must be non-null here, since equalsIgnoreCase is called on it.
        if (resp.getDetails().equalsIgnoreCase("RETRY")) {
          showRetryDialog(store, userInput, resource, resourceId, isLeaseLaunch);
          return;
        }
        if (isLeaseLaunch) {
          LeaseLaunchUtils.Companion.resetLaunchPreference((SfResource) resource);
          view.onLeaseLaunch(resourceId, resource, getResourceType(resource), launchTime);
          checkTelemetryLaunch(store, resource, resourceId);
        } else {
          view.onIcaLaunch(resourceId, resource, getResourceType(resource), launchTime);
        }
        if (retryDialog != null && retryDialogShown) {
          retryDialog.dismiss();
          retryDialogShown = false;
        }
      }

      @Override
      public void reportError(Response e) {
        String transactionId = getTransactionId(resourceId);
        ErrorType errorType = e.getErrorType();
        if (errorType == null) {
          AppLog.error(TAG, "Error Type is null, fallback to unknown error");
          errorType = ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR;
        }
        sendLaunchEvent(store, resource, resourceId, errorType);
        if (tryLeaseLaunchFallback(store, resource, resourceId, isLeaseLaunch)) {
          if (sessionLaunchEventEnabled && store instanceof StoreFrontStore) {
            view.notifyLaunchFailure(transactionId, errorType.getErrorCode(), false);
          } else {
            view.onError(errorType);
          }
        }
      }
    };
  }

  /**
   * Acts only on an SfResource in a StoreFrontStore that has a primary document and no origin
   * preference. Setting 1 maps to "LeaseFallbackToIca", 2 to "LeaseOnly", 3 to
   * "IcaFallbackToLease" and 4 to "IcaOnly". Example: setting 2 replaces the primary document with
   * a copy preferring "LeaseOnly". Any other value restores the secondary document when one
   * exists.
   */
  void resetLaunchPreference(Store store, Resource resource) {
    boolean hasServerPreferenceOnly = resource instanceof SfResource
        && ((SfResource) resource).getPrimaryDocument() != null
        && ((SfResource) resource).getOriginLaunchPreference() == null;

    int launchPreference = ReceiverModule.getSettings().getIntSetting(PreferencesContract.SettingType.LAUNCH_PREFERENCE);
    String preference;
    if (launchPreference == 1) {
      preference = "LeaseFallbackToIca";
    } else if (launchPreference == 2) {
      preference = "LeaseOnly";
    } else if (launchPreference == 3) {
      preference = "IcaFallbackToLease";
    } else if (launchPreference == 4) {
      preference = "IcaOnly";
    } else {
      preference = "";
    }

    if (store instanceof StoreFrontStore && hasServerPreferenceOnly) {
      SfResource sfResource = (SfResource) resource;
      if (!preference.equals("")) {
        AppLog.debug(TAG, "Reset launch preference as: " + preference);
        CLMetadata current = sfResource.getPrimaryDocument();
        sfResource.setPrimaryDocument(new CLMetadata(preference, current.getLeaseSupported(), current.getLeaseType(),
            current.getLeaseVersion(), current.getResourceKey()));
      } else {
        CLMetadata serverPreference = sfResource.getSecondaryDocument();
        if (serverPreference != null) {
          AppLog.debug(TAG, "Reset back to server preference");
          sfResource.setPrimaryDocument(serverPreference);
        }
      }
    }
  }

  @Override
  public List<Resource> getResources() {
    final Store store;
    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (storeRecord != null) {
      store = storeRecord.getStore();
    } else {
      store = null;
    }

    if (store instanceof StoreFrontStore) {
      return ((StoreFrontStore) store).getResources();
    }

    return null;
  }

  @Override
  public void showErrorMessage(String message) {
    UnhandledResponseCallback callback = new UnhandledResponseCallback() {

      @Override
      public void handleResponse(Response r) {
        AppLog.debug(TAG, "Inside handleResponse for authenticate web, " + r);
        synchronized (authLock) {
          if (r.getResponseType() == ResponseType.WEB_AUTH_SUCCESS) {
            webAuthResponse = r.getResponseType();
          } else if (r.getResponseType() == ResponseType.WEB_AUTH_FAILED) {
            webAuthResponse = r.getResponseType();
          } else {
            view.onError(ErrorType.ERROR_SF_WEB_AUTHENTICATION_USECASE_INVALID_RESPONSE);
            webAuthResponse = ResponseType.WEB_AUTH_FAILED;
          }
          notifyAuthResult();
        }
      }

      @Override
      public void reportError(Response e) {
        AppLog.error(TAG, "Inside reportError for authenticate web, " + e);
        synchronized (authLock) {
          if (e.getErrorType() == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER) {
            webAuthResponse = ResponseType.USER_CANCELLED;
          } else {
            webAuthResponse = ResponseType.WEB_AUTH_FAILED;
          }
          notifyAuthResult();
        }
      }
    };

    authenticateStore(message, callback);
  }

  /**
   * Lists Android resources, sorted by the store, whose package is installed. The bundle id is
   * checked first, falling back to the app id when it is blank. The reported packageId comes from
   * getMamPackageId. The list must hold only SfResources, since the loop casts it without a check.
   */
  String getAndroidInstalledAppsJson(Store s) {
    JSONArray jsonArray = new JSONArray();
    StoreFrontStore sfStore = (StoreFrontStore) s;
    List resources = sfStore.getAndroidResources();
    AppLog.info(TAG, "android res list size:" + resources.size());
    sfStore.sortResources(resources);
    for (final SfResource sfResource : (List<SfResource>) resources) {
      try {
        String packageName = sfResource.getMamBundleId();
        if (services.isBlank(packageName)) {
          packageName = sfResource.getMamAppId();
        }
        AppLog.info(TAG, "checking install of :" + packageName);
        if (services.getSecureHubHelper().isPackageInstalled(context, packageName)) {
          AppLog.info(TAG, "install of :" + packageName + " result:" + "installed");
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("appId", sfResource.getResourceId());
          jsonObj.put("packageId", sfResource.getMamPackageId());
          jsonArray.put(jsonObj);
        }
      } catch (JSONException je) {
        AppLog.error(TAG, AppLog.getStackTrace(je));
      }
    }
    return jsonArray.toString();
  }

  @Override
  public void requestEnrollmentMode() {
    AppLog.debug(TAG, "java getEnrollmentMode called");
    if (canGoForward()) {
      MobileAppController controller = this.mobileAppController;
      if (controller != null) {
        controller.ensureDeviceCheckIn();
      }
    }
  }

  @Override
  public void restartApp() {
    final Store store = getCurrentStore();

    if (store instanceof StoreFrontStore) {
      final StoreFrontStore sfStore = (StoreFrontStore) store;

      if (sfStore.isEnumerating() || sfStore.isEnumerated()) return;
      sfStore.setEnumerating(true);

      final UseCase useCase = services.getResourceEnumerationUseCase();
      final UserInputRequest2 request = services.createStoreRequest(useCase, store.getAddress(), store);
      useCase.clearCancel();

      ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {

        @Override
        public void handleResponse(ErrorResponseWithDetails resp) {
          sfStore.setEnumerating(false);
          if (resp.getResponseType() != ResponseType.RESOURCES_FOUND) {
            if (sfStore.getDocumentSubject().hasObservers()) {
              sfStore.getDocumentSubject().onError(new Throwable(resp.getResponseType().toString()));
            }
            view.onError(ErrorType.ERROR_LOADER_STOREFRONT_INVALID_RESPONSE_TYPE);
          } else {

            // With the logon-performance flag on, a successful enumeration also starts the CAS
            // token fetch.
            if (services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_3866_logon_performance, storeId)) {
              needsRefreshCheck();
            }

            //Pin To Phone - Populate the drawer with VDA app icons if the Receiver is in arc-device mode.
            if (ArcDeviceChecker.isArcDevice(context) &&
                services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_pin_to_phone, storeId) == Boolean.TRUE) {
              // On an ARC device with the pin-to-phone flag on, the freshly enumerated resources
              // go to showResources, which loads their images.
              final List<Resource> resources = getResources();
              if (resources != null) {
                showResources(resources);
              }
            }
          }
        }

        @Override
        public void reportError(Response e) {
          sfStore.setEnumerating(false);
          if (sfStore.getDocumentSubject().hasObservers()) {
            sfStore.getDocumentSubject().onError(new Throwable(e.getResponseType().toString()));
          }
          view.onError(e.getErrorType());
        }

        @Override
        public void handleResponse(Response resp) {
          sfStore.setEnumerating(false);
          if (resp.getResponseType() != ResponseType.RESOURCES_FOUND) {
            if (sfStore.getDocumentSubject().hasObservers()) {
              sfStore.getDocumentSubject().onError(new Throwable(resp.getResponseType().toString()));
            }
            view.onError(ErrorType.ERROR_LOADER_STOREFRONT_INVALID_RESPONSE_TYPE);
          } else if (services.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_3866_logon_performance, storeId)) {
            needsRefreshCheck();
          }
        }
      });

      if (useReactiveExecutor) {
        Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
        if (disposable != null) disposables.add(disposable);
      } else {
        services.getExecutor().execute(useCase, request, dispatcher);
      }
    }
  }

  /**
   * The cancel action calls cancelLeaseLaunch, which uses whichever leaseLaunch is current when
   * the button is pressed.
   */
  public void showLeaseWaitDialog(LeaseLaunchProgressDialog leaseWaitDialog, SfResource sfResource, String resourceId) {

    final Runnable cancelLease = () -> cancelLeaseLaunch(sfResource, resourceId);
    leaseWaitDialog.showLeaseProgress(
        context.getResources().getString(R.string.lease_launch_waiting_message, sfResource.getTitle()),
        R.string.cancel_wait, cancelLease);
  }

  @Override
  public boolean handleBackForward(WebBackForwardList hist, boolean canGoForward) {
    int index = hist.getCurrentIndex();

    if (canGoForward) {
      if (index >= 1 && hist.getItemAtIndex(index).getUrl().equals(hist.getItemAtIndex(index - 1).getUrl())) {
        return true;
      } else if (index >= 1 && !hist.getItemAtIndex(index).getUrl().equals(hist.getItemAtIndex(0).getUrl())) {
        return true;
      }
    } else {
      if (index > 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void applyHistory(WebBackForwardList hist, boolean canGoForward) {
    if (canGoForward) {
      int index = hist.getCurrentIndex();

      if (index >= 1 && hist.getItemAtIndex(index).getUrl().equals(hist.getItemAtIndex(index - 1).getUrl())) {
        view.goBackSteps(-1);
      } else if (index >= 1 && !hist.getItemAtIndex(index).getUrl().equals(hist.getItemAtIndex(0).getUrl())) {
        view.goBackSteps(-index);
      } else {
        view.goBackSteps(-1);
      }
    } else {
      view.goBackSteps(-1);
    }
  }

  /**
   * Returns the cache's file URL for the identifier in the current store, or null when there is no
   * record.
   */
  public String getLocalImagePath(String resourceIdentifier) {
    final IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(this.storeId);

    if (storeRecord == null) {
      return null;
    }

    final Store store = storeRecord.getStore();
    return FileWebCache.getInstance().getAjaxFileUrl(store, resourceIdentifier);
  }

  /**
   * Skipped while any client is still bound, so a running lease launch is never displaced. The
   * telemetry launch uses a random UUID as its transaction id and shows no dialog. If
   * initialization fails, the new client is unbound immediately. The sync time is recorded either
   * way.
   */
  void startTelemetryLaunch(StoreFrontStore store, Resource resource, String resourceId) {
    if (leaseLaunch != null && leaseLaunch.getBound().get()) {
      AppLog.debug(TAG, "Lease launch in running, do not start the telemetry launch");
      return;
    }
    SfResource sfResource = (SfResource) resource;
    leaseLaunch = createLeaseLaunch(UUID.randomUUID().toString(), createLaunchParams(resource, store, resourceId), Boolean.TRUE);
    boolean isCLMClientInit = leaseLaunch.initialize(null);

    ServiceLocator.getStoreRepository().setSyncTime(store, TelemetryLaunchUtils.Companion.getCurrentTimeInMinutes());

    if (isCLMClientInit) {
      AppLog.debug(TAG, "Telemetry Launch called with: %s", leaseLaunch.getTransactionId());
      leaseLaunch.launch(sfResource, store, true);
    } else {
      AppLog.debug(TAG, "Initialize CLM Service for telemetry launch failed with: %s", leaseLaunch.getTransactionId());
      leaseLaunch.unbindService();
    }
  }

  /**
   * On DISCOVERY_DOCUMENT_FOUND, saves the request's store under its user input and then refreshes
   * the endpoints. Errors are only logged.
   */
  void fetchDiscoveryDocument() {
    final Store store = getCurrentStore();

    if (store instanceof StoreFrontStore) {
      final UseCase useCase = ServiceLocator.getDiscoveryUseCase();
      final UserInputRequest2 request = services.createStoreRequest(useCase, store.getAddress(), store);
      useCase.clearCancel();

      ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
        @Override
        public void handleResponse(Response resp) {
          if (resp.getResponseType() == ResponseType.DISCOVERY_DOCUMENT_FOUND) {
            IStoreRepository sr = services.getStoreRepository();
            if (sr != null) {
              sr.updateStore(request.getUserInput(), request.getStore());
              updateEndpoints();
            }
          }
        }

        @Override
        public void reportError(Response e) {
          AppLog.debug(TAG, "Error while fetching  discovery document");
        }
      });

      if (useReactiveExecutor) {
        Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
        if (disposable != null) disposables.add(disposable);
      } else {
        services.getExecutor().execute(useCase, request, dispatcher);
      }
    }
  }

  /**
   * Creates the lease launch handler; it also reports bind failures in startLeaseLaunch.
   */
  public LeaseLaunchHandler createLaunchParams(Resource resource, StoreFrontStore store, String resourceId) {
    return new LeaseLaunchHandler(resource, store, resourceId);
  }

  /**
   * On ENDPOINT_DOCUMENT_FOUND, the same store object the request carried is saved on the IO
   * scheduler, under the user input from the record as it is at save time. If the record is gone
   * by then, nothing is saved.
   */
  void updateEndpoints() {
    AppLog.debug(TAG, "Updating the endpoints");
    final Store store = getCurrentStore();

    if (store instanceof StoreFrontStore) {
      final UseCase useCase = ServiceLocator.getEndpointUseCase();
      final UserInputRequest2 request = services.createStoreRequest(useCase, store.getAddress(), store);
      request.setEnabled(false);
      useCase.clearCancel();

      ResponseDispatcher dispatcher = new ResponseDispatcher<>(new UnhandledResponseCallback() {
        private void saveStore(Store updatedStore) throws Exception {
          AppLog.debug(TAG, "Endpoints successfully updated, saving in dB");
          IStoreRepository sr = services.getStoreRepository();
          IStoreRepository.StoreInput sRecord = sr.getStoreInput(storeId);
          if (sRecord != null) {
            sr.updateStore(sRecord.getUserInput(), updatedStore);
          }
        }

        @Override
        public void handleResponse(Response resp) {
          if (resp.getResponseType() == ResponseType.ENDPOINT_DOCUMENT_FOUND) {
            Completable.fromAction(() -> saveStore(store)).subscribeOn(services.getIoScheduler()).subscribe();
          }
        }

        @Override
        public void reportError(Response e) {
          AppLog.debug(TAG, "Error while fetching  endpoint document");
        }
      });

      if (useReactiveExecutor) {
        Disposable disposable = services.getRxExecutor().executeWithCallback(useCase, request, dispatcher);
        if (disposable != null) disposables.add(disposable);
      } else {
        services.getExecutor().execute(useCase, request, dispatcher);
      }
    }
  }

  @Override
  public boolean setRefreshEnabled(boolean isInitialLaunch) {
    boolean isSecureHubNeeded = false;

    IStoreRepository.StoreInput storeRecord = services.getStoreRepository().getStoreInput(storeId);
    if (storeRecord == null) return false;

    final Store store = storeRecord.getStore();
    if (store instanceof StoreFrontStore && store.isAggregated()) {

      boolean installed = services.getSecureHubHelper().isSecureHubInstalled(context);
      boolean enrolled = services.getSecureHubHelper().isSecureHubEnrolled(context);
      boolean upgrade = services.getSecureHubHelper().isSecureHubUpdateRequired(context);
      if (!installed && isInitialLaunch) {
        AppLog.info(TAG, "Prompt User to installSH");
        view.promptInstallSecureHub();
      } else if (upgrade && isInitialLaunch) {
        AppLog.info(TAG, "Prompt User to upgradeSH");
        view.promptUpgradeSecureHub();
      } else if (!enrolled && isInitialLaunch) {
        AppLog.info(TAG, "Prompt User to Enroll SH");
        view.promptEnrollSecureHub();
      }
      if (enrolled) {
        final String host = ((StoreFrontStore) store).getUrl().getHost();
        final String gatewayurl = services.getSecureHubHelper().getXmhlValue();
        if (gatewayurl != null && host != null && !gatewayurl.equalsIgnoreCase(host)) {
          if (isInitialLaunch) {
            view.showHostMismatch(host, gatewayurl);
          }
          return false;
        }
      }
      if (installed && enrolled) {
        isSecureHubNeeded = true;
      }
    }

    return isSecureHubNeeded;
  }

  /**
   * Blocks the caller, often the page's bridge thread, until releaseRefreshLock notifies. Checking
   * under the monitor means a refresh that already finished does not block. An interrupt ends the
   * wait silently.
   */
  void waitForRefresh() {
    synchronized (lock) {
      if (refreshing) {
        try {
          lock.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Null check used for the guard clauses throughout this class.
   */
  private boolean isPresent(Object obj) {
    return (obj != null);
  }

  // The store page's calls (StorefrontView, through JavaScriptService), handed to the work above.
  @Override public void setUserCredentials(String launchParams, String callbackId) { launchResource(launchParams, callbackId, false); }
  /**
   * The page's accounts request opens the accounts view.
   */
  @Override public void resetSession() { view.showAccounts(); }
  /**
   * Saves the current StoreFrontStore on an IO thread through hideKeyboard.
   */
  @Override public void showSetup() { hideKeyboard(); }
  /**
   * Tells the page, through the view, that the window closed, answering the given callback id.
   */
  @Override public void setServerUrl(String windowId, String callbackId) { view.answerWindowClosed(windowId, callbackId); }
  @Override public void startSignIn() { view.showSettings(); }
  @Override public void finishSignIn() { view.showAbout(); }
  /**
   * The same launch path as the plain launch call, but as a lease launch, so launchParams may
   * carry resource JSON.
   */
  @Override public void storeToken(String launchParams, String callbackId) { launchResource(launchParams, callbackId, true); }
  @Override public void saveAccount(String url, String options, String callbackId) { view.openWindow(url, callbackId); }
  /**
   * Throws when no store record exists; see getStoreUrlString.
   */
  @Override public String getServerUrl() { return getStoreUrlString(); }
  /**
   * Only WEB_AUTH_SUCCESS counts. USER_CANCELLED, failures and a cleared state all read as false.
   */
  @Override public boolean isAuthenticated() { return webAuthResponse == ResponseType.WEB_AUTH_SUCCESS; }
  @Override public void configureStore(String text, String title, String sessionId, String messages) { view.showErrorDialog(title, text); }
  /**
   * Routes a files command JSON and its transaction id to setCredentials.
   */
  @Override public void updateToken(String parameters, String callbackId) { setCredentials(parameters, callbackId); }
  /**
   * Routes launch data and a transaction id to handleTeamsLaunch.
   */
  @Override public void setDomain(String parameters, String callbackId) { handleTeamsLaunch(parameters, callbackId); }
  @Override public String getCookieValue(String storeUrl) { return getCookie(storeUrl); }
  @Override public void setSessionCookie(String appId, String callbackId, boolean subscribe) { showConfirmation(appId, callbackId, subscribe); }
  @Override public XMAdapter.InstallAppResult installResource(String appId, String callbackId) { return installApp(appId, callbackId); }
  /**
   * Must be followed by setUsername, whose refresh releases the lock that refreshPage sets.
   */
  @Override public void refreshSession() { refreshPage(); }
  /**
   * Returns null when there is no current store.
   */
  @Override public String getUsername() { Store store = getCurrentStore(); return store == null ? null : store.getUserLogin(); }
  /**
   * Refreshes the store and releases any thread waiting after refreshSession.
   */
  @Override public void setUsername(String callbackId) { showMessage(callbackId); }
  /**
   * Answers with the known login or authenticates to fetch it; see updateAccount.
   */
  @Override public void setDeviceId(String callbackId) { updateAccount(callbackId); }
  @Override public String resolveServer(String storeUrl) { return resolveUrl(storeUrl); }
  @Override public String buildRequestUrl(String path) { return buildAuthUrl(path); }
  @Override public void configureEnvironment(String method, String url, String headers, String data, String saveFileKey, String callbackId) { fillLoginForm(url, method, headers, data, saveFileKey, callbackId); }
  /**
   * False once lease initialization in showProgress has failed, or for stores that are not
   * StoreFrontStore.
   */
  @Override public boolean isConfigured() { Store store = getCurrentStore(); return store instanceof StoreFrontStore && ((StoreFrontStore) store).isLeaseEnabled(); }
  @Override public void setStoreName(String windowId) { view.closeWindow(windowId); }
  @Override public void applyStoreData(Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> storeData) { showStoreContent(storeData); }
  @Override public void setLocale(String windowId) { view.focusWindow(windowId); }
  @Override public void loadStores() { }
  @Override public String getAccountId() { return getCurrentStoreID(); }
  @Override public void onSessionExpired() { }
  /**
   * Needs jsService, so attachWebView must have run first.
   */
  @Override public void registerClient(String url, String callbackId) { MDMHelper.setEnrollmentProfileForUser(jsService, callbackId, JavaScriptService.nativeResponseType.success.name(), this); }
  @Override public void onLogoffComplete(String callbackId, JavaScriptService.LogoffReason reason) { onLogoff(callbackId, reason); }
  /**
   * WebView must be used on its UI thread, so the script is posted to the main scheduler. webView
   * must already be attached.
   */
  @Override public void showLoginPrompt(String script) { services.getMainScheduler().scheduleDirect(() -> webView.evaluateJavascript(script, null)); }
  @Override public void showStoreMenu() { view.showStoreMenu(); }
}
