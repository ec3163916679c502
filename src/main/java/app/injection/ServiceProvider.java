package app.injection;

import app.auth.AuthServiceProvider;
import app.auth.AuthTokenService;
import app.featureflag.FeatureFlags;
import app.policy.PolicyClient;
import app.tokens.TokenServiceProvider;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.ArcDeviceChecker;

/**
 * Thin accessors over process-wide singletons and the application context; none of them caches
 * anything itself.
 */
public class ServiceProvider {

    /**
     * Main and background accessors return services from two different providers, so they must not
     * be assumed interchangeable.
     */
    public AuthTokenService getMainExecutor() {
        return TokenServiceProvider.getTokenService();
    }

    public AuthTokenService getBackgroundExecutor() {
        return AuthServiceProvider.getAuthTokenService();
    }

    public FeatureFlags getAccountManager() {
        return FeatureFlags.getInstance();
    }

    public PolicyClient getSettingsManager() {
        return PolicyClient.getInstance(CitrixApplication.getApplication());
    }

    public IStoreRepository getStoreRepository() {
        return DependencyFactory.createStoreRepository();
    }

    public String getResourceString(int i) {
        return CitrixApplication.getApplication().getString(i);
    }

    /**
     * The result comes from the ARC device check, not from any network state query.
     */
    public boolean isOnline() {
        return ArcDeviceChecker.isArcDevice(CitrixApplication.getApplication());
    }
}
