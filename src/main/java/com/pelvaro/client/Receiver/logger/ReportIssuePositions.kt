package com.pelvaro.client.Receiver.logger

/**
 * The rows of the report-an-issue form, in the order they show; position is the row's index and
 * view type.
 */
enum class ReportIssuePositions(val position: Int) {
    APP_NAME(0),
    ISSUE_TIME(1),
    SCREENSHOTS(2),
    SUBJECT(3),
    DESCRIPTION(4),
    LOG_SETTINGS(5),
    IMAGE_LIST(6)
}
