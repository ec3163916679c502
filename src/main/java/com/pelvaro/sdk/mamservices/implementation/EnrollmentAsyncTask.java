/*
 * Runs a device enrollment as an Android AsyncTask, working through a fixed list of named steps on
 * a background thread and then handing the result to the caller's callback on the UI thread. Each
 * step is a lambda that checks the shared enrollment config held by the services object and
 * fetches a document only when the values it needs are missing. runStep wraps every step, setting
 * its status, catching its exception and publishing progress before and after it runs. The first
 * exception is stored in error, and onPostExecute uses it to choose between a config response and
 * an error response.
 */
package com.pelvaro.sdk.mamservices.implementation;

import android.os.AsyncTask;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.EnrollmentProgress;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;

public class EnrollmentAsyncTask extends
        AsyncTask<EnrollmentArgs, EnrollmentProgress, Void> {
    private Logger logger = Logger.getLogger("MAMEnrollment");

    private MAMServices services;
    private EnrollmentArgs args;

    /**
     * Set by argument validation or by the step that failed, and read in onPostExecute to decide
     * which response the callback gets.
     */
    private MAMServicesException error;

    /**
     * These lambda fields must be declared above the steps array because field initializers run in
     * textual order, so placing the array first would give each step a null action.
     */
    private StepAction serverInfoStep = (step,token) -> checkServerInfo(step,token);
    private StepAction discoveryStep = (step,token) -> checkDiscovery(step,token);
    private StepAction endpointsStep = (step,token) -> checkEndpoints(step,token);
    private StepAction accountsStep = (step,token) -> checkAccounts(step,token);
    private StepAction registerDeviceStep = (step,token) -> registerDevice(step,token);
    private StepAction resourcesStep = (step,token) -> checkResources(step,token);
    private StepAction saveStateStep = (step,token) -> saveState(step,token);
    private StepAction workspaceAccountsStep = (step,token) -> checkWorkspaceAccounts(step,token);


    /**
     * Array order is execution order, so WorkspaceAccounts runs before Register Device even though
     * the fields above list them differently.
     */
    private final EnrollmentStep[] steps = new EnrollmentStep[]{
            new EnrollmentStep("Server Info", serverInfoStep),
            new EnrollmentStep("Discovery", discoveryStep),
            new EnrollmentStep("Endpoints", endpointsStep),
            new EnrollmentStep("Accounts", accountsStep),
            new EnrollmentStep("WorkspaceAccounts", workspaceAccountsStep),
            new EnrollmentStep("Register Device", registerDeviceStep),
            new EnrollmentStep("Resources", resourcesStep),
            new EnrollmentStep("Save State", saveStateStep)
    };

    private interface StepAction {
        boolean execute(EnrollmentStep step, String token);
    }

    private static class EnrollmentStep {
        String name;
        StepAction action;
        /**
         * Starts at NOT_STARTED, and the step actions check for SUCCESS so that a step already
         * marked done skips its work.
         */
        EnrollmentProgress.Status status;

        public EnrollmentStep(String name, StepAction action) {
            this.status = EnrollmentProgress.Status.NOT_STARTED;
            this.name = name;
            this.action = action;
        }
    }

    public EnrollmentAsyncTask(MAMServices services) {
        logger.debug7("EnrollmentAsyncTask created");
        this.services = services;
    }

    @Override
    protected Void doInBackground(EnrollmentArgs... args) {
        // With no arguments the task returns right away and this.args stays unset.
        if (args == null || args.length <= 0) {
            return null;
        }
        this.args = args[0];

        // When validation fails no step runs, and error already holds the cause for onPostExecute.
        if (validateArguments()) {
            logger.enter("Enrollment", this.args.toString());
            boolean rv = true;
            for (EnrollmentStep step : steps) {
                // Stops at the first step that fails, so later steps keep their NOT_STARTED
                // status.
                if (!runStep(step)) {
                    rv = false;
                    break;
                }
            }
            logger.exit("Enrollment", rv);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        logger.enter("onPostExecute", error);
        MAMServicesCallback cb;
        MAMServicesResponse response;

        // On success the config from the services object is saved to the caller's context before
        // it is delivered.
        if (this.error == null) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            config.save(this.args.context);
            cb = this.args.callback;
            response = new MAMServicesResponse(config);
        } else {
            cb = this.args.callback;
            response = new MAMServicesResponse(this.error);
        }
        cb.onComplete(response);
        logger.exit("onPostExecute");
    }

    private boolean validateArguments() {

        // Only the first missing argument is recorded; the callback is checked before the context.
        if (this.args.callback == null) {
            this.error = new MAMServicesException(new IllegalArgumentException("NULL Enrollment Callbacks not allowed"));
        } else if (this.args.context == null) {
            this.error = new MAMServicesException(new IllegalArgumentException("NULL context passed to Enrollment"));
        }
        return this.error == null;
    }

    @Override
    public void onProgressUpdate(EnrollmentProgress... values) {
        for (EnrollmentProgress progress : values) {
            this.args.callback.onProgressUpdate(progress);
        }
    }

    private void reportProgress() {
        EnrollmentProgress progress = new EnrollmentProgress();
        // The total is the length of the steps array, so adding a step to the array changes the
        // count that progress reports.
        progress.totalSteps = steps.length;

        for (EnrollmentStep step : steps) {
            switch (step.status) {
                case SUCCESS:
                    progress.stepsCompleted++;
                    break;
                case FAILED:
                case TOKEN_REQUIRED:
                    // A FAILED or TOKEN_REQUIRED status replaces any earlier one, so the last such
                    // step in array order decides the reported status.
                    progress.status = step.status;
                    break;
                default:
                    break;
            }
        }

        // For example, with 8 steps and 8 SUCCESS statuses the progress reports SUCCESS, but if
        // any step ends with a status other than SUCCESS the count stays below 8.
        if (progress.stepsCompleted == progress.totalSteps) {
            progress.status = EnrollmentProgress.Status.SUCCESS;
        }
        publishProgress(progress);
    }

    private boolean runStep(EnrollmentStep step) {
        logger.enter("Enrollment Step", step.name);
        step.status = EnrollmentProgress.Status.STARTED;
        boolean rv = true;
        // Progress is published once when the step starts and again after it ends, so the callback
        // gets two updates for each step.
        reportProgress();
        try {
           // A false return is turned into an exception so that it goes through the same failure
           // handling as a thrown error.
           if (step.action.execute(step, args.token) == false) {
               throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse);
           }
        } catch (MAMServicesException e) {
            // An auth challenge header on the exception marks the step TOKEN_REQUIRED instead of
            // FAILED.
            step.status = e.getAuthChallengeHeaderString() !=  null
                    ? EnrollmentProgress.Status.TOKEN_REQUIRED
                    : EnrollmentProgress.Status.FAILED;
            this.error = e;
            rv = false;
        }
        logger.exit("Enrollment Step", rv);
        reportProgress();
        return rv;
    }

    private boolean checkServerInfo(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // Server info is fetched only when the auth domain, the store URL or the client
            // properties are missing.
            if (config.getAthenaAuthDomain() == null || config.getCitrixStoreURL() == null || config.getClientProperties().size() == 0) {
                // The response is not checked here; the step is marked SUCCESS as soon as the call
                // returns without throwing.
                services.getServerInfoDoc(token, null);
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean checkDiscovery(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            if (config.getEndPointServicesUrl() == null) {
                services.getDiscoveryDoc(token, null);
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean checkEndpoints(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // An empty endpoints list triggers the fetch, and the call's result is not used.
            if (config.getEndpoints().size() == 0) {
                services.getEndpointsDoc(token, null);
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean checkAccounts(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            if (config.getDeviceRegistrationUrl() == null || config.getDeviceDeregistrationUrl() == null ||
                    config.getClientProperties().size() == 0) {
                MAMServicesResponse rv = services.getAccountsDoc(token, null);
                // With no accounts doc the method returns true without marking SUCCESS, so
                // enrollment goes on while this step keeps its STARTED status and is not counted
                // as completed.
                if (rv == null || rv.getAccountsDoc() == null) {
                    return true;
                }
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

    private boolean registerDevice(EnrollmentStep step, String token) {
        // This step always calls registerDevice and marks SUCCESS once the call returns. Failures
        // surface only as exceptions thrown by the call.
        services.registerDevice(token, null, null);
        step.status = EnrollmentProgress.Status.SUCCESS;
        return true;
    }

    private boolean checkResources(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            MAMServicesResponse rv = services.getResourcesDoc(token,null, null);
            // The step succeeds only when the resources doc holds at least one resource.
            if (rv != null && rv.getResourcesDoc() != null && rv.getResourcesDoc().resources.size() > 0) {
                step.status = EnrollmentProgress.Status.SUCCESS;
            } else {
                step.status = EnrollmentProgress.Status.FAILED;
            }
        }
        // Returning true even after a FAILED status means enrollment goes on, and the FAILED
        // status appears in progress reports without setting error.
        return true;
    }

    private boolean saveState(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            // Only a successful push marks the step done, but the config is saved either way.
            if (services.pushState(this.args.context)) {
                step.status = EnrollmentProgress.Status.SUCCESS;
            }
            EnrollmentConfig config = services.getEnrollmentConfig();
            config.save(this.args.context);
        }
        // This is the only step whose return value depends on the outcome, so a failed push stops
        // enrollment with an unexpected-response error.
        return step.status == EnrollmentProgress.Status.SUCCESS;
    }

    private boolean checkWorkspaceAccounts(EnrollmentStep step, String token) {
        if (step.status != EnrollmentProgress.Status.SUCCESS) {
            EnrollmentConfig config = services.getEnrollmentConfig();
            // A null config skips the fetch, and the step is then marked SUCCESS.
            if (config != null && (config.getOidcAthenaClientId() == null ||
                    config.getOidcDiscoveryEndpoint() ==  null)) {
                MAMServicesResponse rv = services.getWorkspaceAccountsDoc(token, null);
                // As in checkAccounts, a missing accounts doc leaves the step STARTED but lets
                // enrollment go on.
                if (rv == null || rv.getAccountsDoc() == null) {
                    return true;
                }
            }
            step.status = EnrollmentProgress.Status.SUCCESS;
        }
        return true;
    }

}
