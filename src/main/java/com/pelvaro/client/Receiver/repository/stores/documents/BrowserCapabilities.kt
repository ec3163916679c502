package com.pelvaro.client.Receiver.repository.stores.documents

/**
 * The secure-browser capabilities that a web/SaaS policy sets: key is the policy document's JSON
 * key (and the client capability name), each set to its enabled or disabled value.
 */
enum class BrowserCapabilities(val key: String,
                               val enabledValue: String = "enabled",
                               val disabledValue: String = "disabled") {
    BROWSER_V1("browser_v1"),
    CLIPBOARD_V1("clipboard_v1"),
    PRINTING_V1("printing_v1"),
    TOOLBAR_V1("toolbar_v1"),
    DOWNLOAD_V1("download_v1"),
    WATERMARK_V1("watermark_v1"),
    PROXY_TRAFFIC_V1("proxytraffic_v1"),
    MOBILE_V1("mobile_v1"),
    LOGGING_V1("keylogging_v1"),
    SCREEN_CAPTURE_V1("screencapture_v1"),
    FILE_UPLOAD_V1("upload_v1")
}
