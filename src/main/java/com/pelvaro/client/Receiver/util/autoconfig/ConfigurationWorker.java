/*
 * Refreshes configuration in the background through WorkManager. schedulePeriodicConfiguration
 * stores the uri in the request's input data and enqueues it under a unique name, replacing any
 * earlier request; cancelPeriodicConfiguration cancels by that same name. When WorkManager runs
 * it, doWork reads the uri back, builds a ConfigurationService with this worker as its thread
 * executor, and asks for an update with discovery required. It then maps the outcome to success or
 * failure. Because execute and onResponse run tasks inline, the update's callback can set the
 * result before doWork returns.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.ThreadExecutor;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory;

import java.util.concurrent.TimeUnit;

public class ConfigurationWorker extends Worker implements ThreadExecutor {
    private static final String TAG = "ConfigurationWorker";

    private static final int REPEAT_INTERVAL_DEBUG = 15;
    private static final int REPEAT_INTERVAL_RELEASE = 6;
    private static final long REPEAT_INTERVAL = REPEAT_INTERVAL_RELEASE;
    private static final TimeUnit TIMEUNIT = TimeUnit.HOURS;
    /**
     * Shared by enqueue and cancel; renaming it would leave work already scheduled under the old
     * name running and out of reach of cancelPeriodicConfiguration.
     */
    private static final String UNIQUE_WORK_NAME = "fetch-configuration-periodically-v1";
    private static final String CONFIGURATION_TAG = "configuration_periodic_tag";

    /**
     * Key that getWorkRequest writes the uri under and doWork reads it back from.
     */
    static final String DATA_KEY = "configuration-worker-data-key";

    public ConfigurationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Schedule update of configuration periodically.
     *
     * Current policy is ExistingPeriodicWorkPolicy.REPLACE. This means that any existing workers
     * will be cancelled and a new one will be enqueued.
     *
     * @param uri The uri to fetch the configuration from.
     */
    public static void schedulePeriodicConfiguration(String uri) {
        // Create PeriodicWorkRequest using uri and constraints.
        PeriodicWorkRequest workRequest = getWorkRequest(uri);

        // Enqueue the work
        enqueueWork(workRequest);
    }

    public static void cancelPeriodicConfiguration() {
        WorkManager.getInstance(CitrixApplication.getApplication()).cancelUniqueWork(UNIQUE_WORK_NAME);
    }

    /**
     * Returns the Operation so callers can observe or wait on the enqueue.
     */
    static Operation enqueueWork(PeriodicWorkRequest workRequest) {
        return WorkManager.getInstance(CitrixApplication.getApplication())
                .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    static PeriodicWorkRequest getWorkRequest(String uri) {
        // The work runs only while a network connection is available, and repeats every
        // REPEAT_INTERVAL in TIMEUNIT, which is 6 hours.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder().putString(DATA_KEY, uri).build();

        return
            new PeriodicWorkRequest.Builder(ConfigurationWorker.class, REPEAT_INTERVAL, TIMEUNIT)
                .setConstraints(constraints)
                .setInputData(data)
                .addTag(CONFIGURATION_TAG)
                .build();

    }

    @SuppressLint("CommitPrefEdits")
    @NonNull
    @Override
    public Result doWork() {
        AppLog.info(TAG, "doWork: Start.");
        // A one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        final Result[] result = new Result[1];

        String input = getInputData().getString(DATA_KEY);
        // An empty or missing uri fails the run at once, before any service is built.
        if (input == null || TextUtils.isEmpty(input)) {
            AppLog.error(TAG, "doWork: Input is null!");
            return Result.failure();
        }

        // Passing this worker makes the use-case handler run tasks and responses inline on the
        // worker's own background thread.
        UseCaseHandler useCaseHandler = ServiceLocator.createWorkflow(this);
        PlatformServicesProvider servicesProvider = PlatformServicesProviderImpl.newInstance(getApplicationContext());
        ConfigurationService configurationService = ServiceFactory.getService(servicesProvider, useCaseHandler);
        configurationService.updateConfiguration(getApplicationContext(), input,
            updateResult -> {
                if(updateResult.isSuccess()) {
                    result[0] = Result.success();
                } else {
                    result[0] = Result.failure();
                }
            }, true);

        // Holds whatever the consumer stored before updateConfiguration returned; this relies on
        // the inline executor delivering the result synchronously.
        return result[0];
    }

    @Override
    public void execute(Runnable r) {
        r.run();
    }

    @Override
    public void onResponse(Runnable r) {
        r.run();
    }
}
