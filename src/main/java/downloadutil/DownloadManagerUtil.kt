package downloadutil

import android.net.Uri
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.util.AppLog
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Helpers of the web view's downloads: the file name a URL names, the size the server gives for
 * it (kept under that name so a finished download can be checked), and the gateway's secure-browse
 * form of a URL.
 */
class DownloadManagerUtil : KoinComponent {
    private val tag = "DownloadManagerUtil"
    private val preferences: AppPreferences by inject(named("defaultSharedPreference"))

    fun getFileNameFromUrl(url: String): String? = Uri.parse(url).lastPathSegment

    /** The Content-Length of a HEAD request, or -1 when the server gives none or cannot be reached. */
    fun getContentLength(url: String?): Long {
        if (url == null) return -1
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            connection.contentLengthLong
        } catch (e: IOException) {
            AppLog.error(tag, "Content length of the download unknown: " + e.message)
            -1
        } finally {
            connection?.disconnect()
        }
    }

    fun saveContentLength(fileName: String?, contentLength: Long) {
        if (fileName != null) preferences.putLong(fileName, contentLength)
    }

    /**
     * The URL as the gateway serves it to a clientless session:
     * gateway/cvpn/scheme/host:port/path?query (as AgSession translates URLs).
     */
    fun getSecureBrowseUrl(gatewayAddress: String?, url: String?): String {
        if (gatewayAddress.isNullOrEmpty() || url == null) return url ?: ""
        val gateway = Uri.parse(if (gatewayAddress.contains("://")) gatewayAddress else "https://$gatewayAddress")
        val direct = URL(url)
        val port = if (direct.port != -1) direct.port else direct.defaultPort
        val query = if (direct.query != null) "?" + direct.query else ""
        return "${gateway.scheme}://${gateway.authority}/cvpn/${direct.protocol}/${direct.host}:$port${direct.path}$query"
    }
}
