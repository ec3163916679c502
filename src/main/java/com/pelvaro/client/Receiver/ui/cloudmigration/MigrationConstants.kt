/*
 * Holds shared keys, analytics names and numeric values for the cloud migration screens. Because
 * the values are not const, @file:JvmName lets Java reach them through static getters on
 * MigrationConstants, such as getMAX_COUNT().
 */
@file:JvmName("MigrationConstants")

package com.pelvaro.client.Receiver.ui.cloudmigration

/**
 * Each string is the key itself, so renaming a constant is harmless, but editing its text changes
 * the key that every user of it reads and writes.
 */
val SKIP_COUNT_KEY = "skipCountValue"
val CONFIG_STORE_URL_KEY = "configStoreUrl"
val MIGRATION_FLOW_KEY = "isMigrationFlow"
val MIGRATED_KEY = "isMigrated"
val CLOUD_PREFERENCE_KEY = "isCloudPreference"
val CURRENT_STORE_CLOUD_KEY = "isCurrentStoreCloud"
val ON_PREM_STORE_EXPIRED_KEY = "isOnPremStoreExpired"
val ON_PREM_STORE_BEAN_KEY = "onPremStoreBeanObj"
val FEEDBACK_REASON_KEY = "MIGRATION_FEEDBACK_REASON"

val FEEDBACK_EVENT_NAME = "MIGRATION_FEEDBACK_EVENT"
val FEEDBACK_OPTION_ACTION = "ACTION_MIGRATION_FEEDBACK_OPTION"

val CONFIG_URL_DIMENSION = "CUSTOM_DIMENSION_CONFIG_URL"
val ACCOUNT_MIGRATION_CATEGORY = "CATEGORY_ACCOUNT_MIGRATION"
val ACCOUNT_MIGRATION_PAGE_ACTION = "ACTION_ACCOUNT_MIGRATION_PAGE"
val ACCOUNT_MIGRATION_STATUS_ACTION = "ACTION_ACCOUNT_MIGRATION_STATUS"
val ACCOUNT_MIGRATION_ACCEPTED_LABEL = "LABEL_ACCOUNT_MIGRATION_ACCEPTED"
val ACCOUNT_MIGRATION_SKIPPED_LABEL = "LABEL_ACCOUNT_MIGRATION_SKIPPED"
val ACCOUNT_MIGRATION_SUCCEEDED_LABEL = "LABEL_ACCOUNT_MIGRATION_SUCCEEDED"
val ACCOUNT_MIGRATION_FAILED_LABEL = "LABEL_ACCOUNT_MIGRATION_FAILED"

val MAX_COUNT = 3
val REQUEST_CODE = 101
val CHARACTER_LIMIT_SUFFIX = "/40"
val INTERVAL_VALUE = 900
