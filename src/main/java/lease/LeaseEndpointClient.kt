/*
 * Fetches a store's connection-lease tree over HTTP GET, with this device's id as a query
 * parameter, through the injected auth service. getRootNode and getChildrenNodes go through
 * fetchJson, which reads the whole body as text, parses it into LeaseNode values and closes the
 * stream; getFileStream hands back the raw stream instead. An empty endpoint, a failed
 * authenticated request, an unreadable body or a body that is not JSON is logged and turned into
 * null rather than thrown.
 */
package lease

import android.net.Uri
import app.cookie.HttpGetRequest
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.client.Receiver.util.IoUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.io.IOException
import java.io.InputStream
import java.net.URI

/**
 * The connection-lease sync service of a store (its GetRootMetadata, GetChildrenMetadata and
 * GetFile endpoints): the lease tree's root, a folder's children and a file's content, asked for
 * on behalf of this device through the store's signed-in session. A node comes as a JSON object
 * with name, createTime, lastModified, etag and type; a folder's children as an array of them.
 */
class LeaseEndpointClient : KoinComponent {
    private val tag = "Shield:LeaseEndpointClient"
    /**
     * Resolved from Koin on first use, so the Koin container must be started before any fetch
     * runs.
     */
    private val authManager: AuthManService by inject()

    companion object {
        @JvmStatic
        fun getInstance(): LeaseEndpointClient = Holder.instance
    }

    /**
     * The instance is made when Holder is first touched, which the JVM's class initialisation does
     * once and without races, so every getInstance caller shares the same client.
     */
    private object Holder {
        val instance = LeaseEndpointClient()
    }

    fun getRootNode(storeFront: StoreFrontStore, nodeUrl: String, deviceId: String): LeaseNode? =
        fetchJson(storeFront, nodeUrl, null, deviceId) { toNode(JSONObject(it)) }

    fun getChildrenNodes(storeFront: StoreFrontStore, nodeUrl: String, path: String, deviceId: String): ArrayList<LeaseNode>? =
        fetchJson(storeFront, nodeUrl, path, deviceId) {
            val array = JSONArray(it)
            // A JSONException from an element that is not an object escapes this lambda and is
            // caught in fetchJson, so one bad element turns the whole list into null.
            ArrayList((0 until array.length()).map { i -> toNode(array.getJSONObject(i)) })
        }

    /**
     * The caller owns the returned stream and must close it; null means the request could not be
     * made.
     */
    fun getFileStream(storeFront: StoreFrontStore, nodeUrl: String, path: String, deviceId: String): InputStream? =
        fetch(storeFront, nodeUrl, path, deviceId, HttpUtil.AcceptHeaderType.ACCEPT_ALL)

    /**
     * Missing fields do not throw: optString yields an empty string for an absent field, and
     * optInt yields 0 for an absent type.
     */
    private fun toNode(json: JSONObject) = LeaseNode(
        json.optString("name"), json.optString("createTime"), json.optString("lastModified"),
        json.optString("etag"), json.optInt("type")
    )

    private fun <T> fetchJson(storeFront: StoreFrontStore, nodeUrl: String, path: String?, deviceId: String, parse: (String) -> T): T? {
        // A null stream returns here, before the try, so there is nothing to close on that path.
        val content = fetch(storeFront, nodeUrl, path, deviceId, HttpUtil.AcceptHeaderType.ACCEPT_JSON_CONTENT_TYPE) ?: return null
        return try {
            parse(IoUtils.readToString(content))
        } catch (e: IOException) {
            AppLog.error(tag, "Reading lease metadata failed: " + e.message)
            null
        } catch (e: JSONException) {
            AppLog.error(tag, "Lease metadata is not valid JSON: " + e.message)
            null
        } finally {
            // Runs whether parsing succeeds or fails, so an opened response stream is closed on
            // every path.
            content.close()
        }
    }

    private fun fetch(storeFront: StoreFrontStore, nodeUrl: String, path: String?, deviceId: String,
                      accept: HttpUtil.AcceptHeaderType): InputStream? {
        if (nodeUrl.isEmpty()) {
            AppLog.error(tag, "Lease sync endpoint is empty.")
            return null
        }
        // For deviceId d1 and path /a the query becomes deviceId=d1&path=%2Fa, the builder
        // encoding each value; the root request carries no path parameter.
        val uri = Uri.parse(nodeUrl).buildUpon().appendQueryParameter("deviceId", deviceId)
        if (path != null) uri.appendQueryParameter("path", path)
        val request = HttpGetRequest(URI(uri.build().toString()))
        HttpUtil.setCommonGetHeaders(request)
        HttpUtil.setCustomerId(request, storeFront.sessionHost)
        HttpUtil.setAcceptHeader(request, accept)
        val options = AMParams.AMLoginOptions().apply { storeId = storeFront.storeId }
        return try {
            // A failed authenticated request arrives as AMException and ends in null like the
            // other failures; exceptions of other types are not caught here.
            authManager.fetchHeaderStream(options, request)
        } catch (e: AMException) {
            AppLog.error(tag, "Lease sync request failed: " + e.message)
            null
        }
    }
}
