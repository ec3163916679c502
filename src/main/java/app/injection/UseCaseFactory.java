package app.injection;

import android.content.Context;
import android.text.TextUtils;

import analytics.CasEventHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Scheduler;
import app.certs.CertValidatorFactory;
import app.featureflag.FeatureFlags;
import sharefile.ShareFileManager;
import app.storeflow.DetectedStoreRequest;
import app.storeflow.NgsCookieParams;
import app.storeflow.UseCaseResponse;
import app.storeflow.UserInputRequest2;
import analytics.AnalyticsTracker;
import io.reactivex.schedulers.Schedulers;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.common.AppPreferences;
import com.pelvaro.client.Receiver.common.SharedPreferencesHelper;
import com.pelvaro.client.Receiver.logger.utils.PackageInstallChecker;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.mdm.MdmLogger;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.ObservableUseCase;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.RecordLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.RxJavaUseCaseHandler;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.downloaders.AjaxDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.IdpConfigurationDownloader;
import com.pelvaro.client.Receiver.usecases.downloaders.NGSDetailsUseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.SFAuthDomainRefreshUseCase;
import com.pelvaro.client.Receiver.usecases.downloaders.WebSaaSPolicyDownloader;
import com.pelvaro.client.Receiver.util.AjaxQueueHandler;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;

/**
 * Factory used for injection: singleton getters share state across callers, while create methods
 * hand back a new object on each call.
 */
public class UseCaseFactory {

    public IStoreRepository getStoreRepository() {
        return DependencyFactory.createStoreRepository();
    }

    public UseCaseHandler getExecutor() {
        return UseCaseHandler.getInstance();
    }

    public WebSaaSPolicyDownloader getWebSaasPolicyUseCase() {
        return new WebSaaSPolicyDownloader();
    }

    public XMAdapter getSecureHubHelper() {
        return XMAdapter.getInstance();
    }

    /**
     * True for both null and the empty string, so callers need no separate null check.
     */
    public boolean isBlank(String email) {
        return TextUtils.isEmpty(email);
    }

    /**
     * Both request builders take the username and store as given; the first also carries the use
     * case that will run with them.
     */
    public UserInputRequest2 createStoreRequest(UseCase downloader, String username, Store store) {
        return new UserInputRequest2(downloader, username, store);
    }

    public DetectedStoreRequest createRefreshRequest(String username, Store store) {
        return new DetectedStoreRequest(username, store);
    }

    /**
     * Sends a device enrolment event with the given category and event name.
     */
    public void sendDeviceEnrolment(String category, String eventName) {
        CasEventHandler.sendDeviceEnrolment(category, eventName);
    }

    public AjaxQueueHandler getParallelExecutor() {
        return ServiceLocator.getUtilities();
    }

    public UseCase getAjaxUseCase() {
        return new AjaxDownloader();
    }


    public AnalyticsTracker getAnalytics() {
        return AnalyticsTracker.getInstance();
    }

    public SecurePrefs getPreferenceHelper() {
        return SecurePrefs.getInstance();
    }

    public ObservableUseCase<SFAuthDomainRefreshUseCase.AuthDomainRefreshRequest, UseCaseResponse> getAuthDomainRefreshUseCase() {
        return new SFAuthDomainRefreshUseCase();
    }

    /**
     * The Android main thread; getIoScheduler gives RxJava's I/O pool.
     */
    public Scheduler getMainScheduler() {
        return AndroidSchedulers.mainThread();
    }

    public CertValidatorFactory getAuthManager() {
        return ServiceLocator.getTokenCache();
    }

    public ConfigurationService getConfigurationService(Context context) {
        return CemUtils.newConfigurationService(context, ServiceLocator.getWorkflow());
    }

    /**
     * Builds a fresh MDM utilities object on each call before working out the effective profile
     * mode.
     */
    public AndroidEnterpriseProfileMode getEnterpriseProfileMode() {
        return AndroidUtil.getEffectiveProfileMode(createMdmUtils());
    }

    /**
     * The primitive milliseconds value is boxed, so callers comparing with == get reference
     * comparison.
     */
    public Long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public int getMdmSetupState() {
        return AndroidUtil.getMdmSetupState();
    }

    public FeatureFlags getFeatureFlags() {
        return FeatureFlags.getInstance();
    }

    public ObservableUseCase<NgsCookieParams, UseCaseResponse> getIdpConfigurationUseCase() {
        return new IdpConfigurationDownloader();
    }

    public MdmUtils createMdmUtils() {
        return new MdmSdkFactory().createMdmUtils(CitrixApplication.getApplication(), MdmLogger.INSTANCE);
    }

    public NGSDetailsUseCase getNgsCookieUseCase() {
        return new NGSDetailsUseCase();
    }


    public Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public PackageInstallChecker getPackageHelper() {
        return PackageInstallChecker.INSTANCE;
    }

    public QueueHandler getLegacyExecutor() {
        return ServiceLocator.getQueueHandler();
    }

    public UseCase getRecordLaunchUseCase() {
        return new RecordLaunchUseCase();
    }

    /**
     * The use case that enumerates a store's resources.
     */
    public UseCase getResourceEnumerationUseCase() {
        return DependencyFactory.createStoreResourcesDownloader();
    }


    public RxJavaUseCaseHandler getRxExecutor() {
        return RxJavaUseCaseHandler.Companion.getInstance();
    }

    public ShareFileManager getCitrixFilesHelper() {
        return ShareFileManager.getInstance();
    }

    /**
     * A new preferences helper is created on each call, exposed through the AppPreferences
     * interface.
     */
    public AppPreferences getAppPreferences() {
        return new SharedPreferencesHelper();
    }

}
