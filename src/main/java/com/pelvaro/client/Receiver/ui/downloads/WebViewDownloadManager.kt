/*
 * Turns a WebView download into an Android DownloadManager job. startDownload hands off to
 * enqueueDownload. When the FTA browser flag is set and a store is found, that step swaps in the
 * store's session token and a secure-browse URL. It then adds cookie and user-agent headers, names
 * the file and saves it to the public Downloads folder, and enqueues it. Afterwards it records a
 * content-length value, keyed by file name, through DownloadManagerUtil, and stores the returned
 * download id in preferences. Each collaborator is taken lazily from Koin's root scope on first
 * use.
 */
package com.pelvaro.client.Receiver.ui.downloads

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.StoreShortcutHelper

import downloadutil.DownloadManagerUtil

import org.koin.core.KoinComponent
import org.koin.core.qualifier.named

class WebViewDownloadManager : KoinComponent {
    private val tag = "WebViewDownloadManager"

    private val downloadManagerInstance: DownloadManager by lazy { getKoin().rootScope.get(DownloadManager::class, null, null) }
    private val cookieManagerInstance: CookieManager by lazy { getKoin().rootScope.get(CookieManager::class, null, null) }
    private val downloadManagerUtilInstance: DownloadManagerUtil by lazy { getKoin().rootScope.get(DownloadManagerUtil::class, named("downloadManagerUtil"), null) }
    private val defaultSharedPreferenceInstance: AppPreferences by lazy { getKoin().rootScope.get(AppPreferences::class, named("defaultSharedPreference"), null) }

    private fun addRequestHeaders(request: DownloadManager.Request, token: String, ua: String?, url: String?) {
        // The header is the WebView cookies for the original url, a semicolon, then the token; for
        // example "a=1" and token "t" give "a=1;t". An empty token still leaves the trailing
        // semicolon.
        request.addRequestHeader("Cookie", getCookieManager().getCookie(url) + ";" + token)
        request.addRequestHeader("User-Agent", ua)
    }

    private fun enqueueDownload(context: Context, url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, repository: IStoreRepository, isFTAWebBrowser: Boolean, receiverVersion: Long) {
        val defaultStoreUrl = StoreShortcutHelper.findFtaStore(repository)
        var cookieString: String = ""

        var downloadUrl = url

        // Both conditions must hold; otherwise the original url is downloaded and the token stays
        // empty.
        if (isFTAWebBrowser && defaultStoreUrl != null) {
            cookieString = defaultStoreUrl.getSessionToken() ?: ""
            downloadUrl = buildSecureUrl(defaultStoreUrl, url)
        }

        // Only the request target may be the secure URL; cookies, title, file name and the
        // recorded key below still come from the original url.
        val request = DownloadManager.Request(Uri.parse(downloadUrl))

        // Add headers
        addRequestHeaders(request, cookieString, userAgent, url)

        request.setMimeType(mimetype)
        request.setDescription(context.getString(R.string.downloading_file))
        // The title and the destination file name come from the same guess, so the notification
        // shows the name of the saved file.
        request.setTitle(guessFileName(url, contentDisposition, mimetype))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // contentDisposition may be null here, as it may for the title line above; the file name
        // is then guessed from the url and mimetype.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessFileName(url, contentDisposition, mimetype))

        // enqueue returns the id that DownloadManager gives this job, which is stored below.
        val downloadID = getDownloadManager().enqueue(request)
        recordDownloadId(url, receiverVersion, mimetype)

        Toast.makeText(context, context.getString(R.string.downloading_file), Toast.LENGTH_LONG).show()

        // A single key holds the id, so each new download replaces the one saved before.
        getDefaultSharedPreference().putLong("PREF_DOWNLOAD_ID", downloadID)
    }

    private fun getCookieManager(): CookieManager {
        return cookieManagerInstance
    }

    private fun getDownloadManager(): DownloadManager {
        return downloadManagerInstance
    }

    private fun getDownloadManagerUtil(): DownloadManagerUtil {
        return downloadManagerUtilInstance
    }

    private fun guessFileName(url: String?, contentDisposition: String?, mimetype: String?): String? {
        return URLUtil.guessFileName(url, contentDisposition, mimetype)
    }

    private fun getDefaultSharedPreference(): AppPreferences {
        return defaultSharedPreferenceInstance
    }

    private fun recordDownloadId(url: String?, receiverVersion: Long, mimetype: String?) {
        // With no mimetype, the stored value is the content length DownloadManagerUtil fetches for
        // the url. Otherwise it is receiverVersion. Either way the key is the file name from the
        // url, or null when the url is null.
        if (mimetype == null || mimetype.isEmpty()) {
            getDownloadManagerUtil().saveContentLength(url?.let { getDownloadManagerUtil().getFileNameFromUrl(it) }, getDownloadManagerUtil().getContentLength(url))
        } else {
            getDownloadManagerUtil().saveContentLength(url?.let { getDownloadManagerUtil().getFileNameFromUrl(it) }, receiverVersion)
        }
    }

    private fun buildSecureUrl(defaultStore: StoreFrontStore, url: String?): String {
        // The secure-browse address comes from the store's cached values, and DownloadManagerUtil
        // combines it with the download url.
        val netscalarAddress = defaultStore.getCachedUrl("SecureBrowseAddress")
        AppLogger.log(tag, "netscalarAddres$netscalarAddress")
        val secureBrowsedUrl = getDownloadManagerUtil().getSecureBrowseUrl(netscalarAddress, url)
        AppLogger.log(tag, "secureBrowsedUrl$secureBrowsedUrl")
        return secureBrowsedUrl
    }

    /**
     * Public entry point; it only reorders the arguments for enqueueDownload.
     */
    fun startDownload(url: String?, mimetype: String?, userAgent: String?, contentDisposition: String?, mContext: Context, storeRepository: IStoreRepository, isFTAWebBrowser: Boolean, receiverVersion: Long) {
        enqueueDownload(mContext, url, userAgent, contentDisposition, mimetype, storeRepository, isFTAWebBrowser, receiverVersion)
    }
}
