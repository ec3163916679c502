package downloadutil

import android.net.Uri
import com.pelvaro.client.Receiver.common.AppPreferences
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named
import java.net.HttpURLConnection
import java.net.URL

/**
 * Helpers of the web view's downloads: the file name a URL saves under, the expected size of each
 * download (kept by file name in the default preferences) and the gateway's secure-browse form of a
 * URL for downloads made through an FTA store.
 */
class DownloadManagerUtil : KoinComponent {
    private val preferences: AppPreferences by lazy { getKoin().rootScope.get(AppPreferences::class, named("defaultSharedPreference"), null) }

    /** The last path segment of the URL, or the URL itself when it has none. */
    fun getFileNameFromUrl(url: String): String = Uri.parse(url).lastPathSegment ?: url

    fun saveContentLength(fileName: String?, length: Long) {
        if (fileName != null) {
            preferences.putLong(fileName, length)
        }
    }

    /** The Content-Length the server announces for url (a HEAD request), or -1 when it can't be had. */
    fun getContentLength(url: String?): Long {
        if (url == null) return -1
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                connection.contentLengthLong
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * url as the gateway serves it: https://gateway/SecureBrowse/scheme/host[:port]/path?query,
     * the form the MITM request handler builds too.
     */
    fun getSecureBrowseUrl(gatewayAddress: String?, url: String?): String {
        if (gatewayAddress.isNullOrEmpty() || url == null) return url ?: ""
        val target = Uri.parse(url)
        val gateway = Uri.parse(if (gatewayAddress.contains("://")) gatewayAddress else "https://$gatewayAddress")
        val port = if (target.port != -1) ":" + target.port else ""
        val path = "/SecureBrowse/" + target.scheme + "/" + target.host + port + (target.encodedPath ?: "")
        return Uri.Builder().scheme("https").encodedAuthority(gateway.encodedAuthority)
            .encodedPath(path).encodedQuery(target.encodedQuery).build().toString()
    }
}
