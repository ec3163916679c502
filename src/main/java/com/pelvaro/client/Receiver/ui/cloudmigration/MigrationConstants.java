package com.pelvaro.client.Receiver.ui.cloudmigration;

/**
 * Keys, limits and analytics names of the move from an on-premises store to the cloud. The
 * preference keys name the values CloudMigrationHelper stores; the getters are the forms some
 * callers use. The values are those of MigrationConstants.kt (the same class as a Kotlin file
 * facade, which stays out of the build: both would be the one class MigrationConstants).
 */
public final class MigrationConstants {
    public static final String migratedKey = "isMigrated";
    public static final String cloudPreferenceKey = "isCloudPreference";
    public static final String currentStoreCloudKey = "isCurrentStoreCloud";
    public static final String configStoreUrlKey = "configStoreUrl";
    public static final String skipCountKey = "skipCountValue";
    public static final String onPremStoreBeanKey = "onPremStoreBeanObj";
    public static final String onPremStoreExpiredKey = "isOnPremStoreExpired";
    public static final String migrationFlowKey = "isMigrationFlow";
    public static final String migrationStateKey = "isMigrationEnabled";
    public static final String feedbackPendingKey = "isMigrationFeedbackPending";
    public static final String feedbackContactKey = "isMigrationFeedbackContactAllowed";

    /** Times the user may skip the migration prompt. */
    public static final int retryMaxCount = 3;
    /** Result code with which the feedback screen returns to the account list. */
    public static final int requestCode = 101;
    /** Screen height in dp below which the prompt uses the flatter logo. */
    public static final int intervalValue = 900;
    /** Follows the typed length in the feedback counter: the most characters allowed. */
    public static final String characterLimitSuffix = "/40";

    public static final String feedbackEventName = "MIGRATION_FEEDBACK_EVENT";
    public static final String feedbackOptionAction = "ACTION_MIGRATION_FEEDBACK_OPTION";
    public static final String feedbackReasonKey = "MIGRATION_FEEDBACK_REASON";
    public static final String accountMigrationCategory = "CATEGORY_ACCOUNT_MIGRATION";
    public static final String accountMigrationPageAction = "ACTION_ACCOUNT_MIGRATION_PAGE";
    public static final String accountMigrationAcceptedLabel = "LABEL_ACCOUNT_MIGRATION_ACCEPTED";
    public static final String accountMigrationSkippedLabel = "LABEL_ACCOUNT_MIGRATION_SKIPPED";
    public static final String configUrlDimension = "CUSTOM_DIMENSION_CONFIG_URL";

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
