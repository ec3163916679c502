package com.pelvaro.client.Receiver.ui.cloudmigration;

/**
 * Keys, limits and analytics names of the move from an on-premises store to the cloud. The
 * preference keys name the values CloudMigrationHelper stores; the getters are the forms some
 * callers use.
 */
public final class MigrationConstants {
    public static final String migratedKey = "cloudMigrationMigrated";
    public static final String cloudPreferenceKey = "cloudMigrationCloudPreference";
    public static final String currentStoreCloudKey = "cloudMigrationCurrentStoreCloud";
    public static final String configStoreUrlKey = "cloudMigrationConfigStoreUrl";
    public static final String skipCountKey = "cloudMigrationSkipCount";
    public static final String onPremStoreBeanKey = "onPremStoreBean";
    public static final String onPremStoreExpiredKey = "onPremStoreExpired";
    public static final String migrationFlowKey = "isMigrationFlow";

    /** Times the user may skip the migration prompt. */
    public static final int retryMaxCount = 3;
    /** Result code with which the feedback screen returns to the account list. */
    public static final int requestCode = 1001;
    /** Screen height in dp below which the prompt uses the flatter logo. */
    public static final int intervalValue = 600;
    /** Follows the typed length in the feedback counter: the most characters allowed. */
    public static final String pathSuffix = "/250";

    public static final String feedbackEventName = "Cloud_Migration_Feedback";
    public static final String feedbackOptionAction = "Feedback_Option";
    public static final String feedbackReasonKey = "Feedback_Reason";
    public static final String accountMigrationCategory = "Account_Migration";
    public static final String accountMigrationPageAction = "Account_Migration_Page";
    public static final String accountMigrationAcceptedLabel = "Accepted";
    public static final String accountMigrationSkippedLabel = "Skipped";
    public static final String configUrlDimension = "Config_Url";

    private MigrationConstants() {
    }

    public static String getMigrationFlowKey() { return migrationFlowKey; }
    public static int getRequestCode() { return requestCode; }
    public static int getRetryMaxCount() { return retryMaxCount; }
    public static int getIntervalValue() { return intervalValue; }
    public static String getAccountMigrationCategory() { return accountMigrationCategory; }
    public static String getAccountMigrationPageAction() { return accountMigrationPageAction; }
    public static String getAccountMigrationAcceptedLabel() { return accountMigrationAcceptedLabel; }
    public static String getAccountMigrationSkippedLabel() { return accountMigrationSkippedLabel; }
    public static String getConfigUrlDimension() { return configUrlDimension; }
}
