package app.injection;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Scheduler;
import app.featureflag.FeatureFlags;
import app.policy.PolicyClient;
import io.reactivex.schedulers.Schedulers;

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
     * Main is the Android main thread, background RxJava's I/O pool; they are not interchangeable.
     */
    public Scheduler getMainExecutor() {
        return AndroidSchedulers.mainThread();
    }

    public Scheduler getBackgroundExecutor() {
        return Schedulers.io();
    }

    public FeatureFlags getFeatureFlags() {
        return FeatureFlags.getInstance();
    }

    public PolicyClient getPolicyClient() {
        return PolicyClient.getInstance(CitrixApplication.getApplication());
    }

    public IStoreRepository getStoreRepository() {
        return DependencyFactory.createStoreRepository();
    }

    public String getResourceString(int i) {
        return CitrixApplication.getApplication().getString(i);
    }

    public boolean isArcDevice() {
        return ArcDeviceChecker.isArcDevice(CitrixApplication.getApplication());
    }
}
