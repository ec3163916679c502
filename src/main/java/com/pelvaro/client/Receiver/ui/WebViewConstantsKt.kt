/*
 * Fixed string keys and values for web view actions, navigation and downloads. Java code reaches
 * them through the WebViewConstantsKt class, because they are top-level properties.
 */
@file:JvmName("WebViewConstantsKt")

package com.pelvaro.client.Receiver.ui

val actionOpen = "WebView_Action_Open"

val actionOpenInContent = "WebView_Action_Open_InContent"

val actionCopy = "WebView_Action_Copy"

val actionShare = "WebView_Action_Share"

val actionType = "WebView_Action_Type"

val navActionType = "WebView_Nav_Action_Type"

val actionNavBack = "WebView_Action_Nav_back"

val actionNavForward = "WebView_Action_Nav_forward"

val open = "Open"

val copy = "Copy"

val share = "Share"

val actionDownload = "WebView_Action_Download"

val actionDownloadType = "WebView_Action_Download_Type"

val downloadFileType = "Download_File_Type"

val downloadFileSize = "Download_File_Size"

/**
 * Labels for four download-size buckets, with boundaries at 10, 100 and 500 MB.
 */
val sizeRange0To10Mb = "0-10mb"

val sizeRange10To100Mb = "10-100mb"

val sizeRange100To500Mb = "100-500mb"

val sizeRangeAbove500Mb = ">500mb"
