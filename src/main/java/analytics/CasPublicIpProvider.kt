/*
 * Opens a connection to the given URL, reads the whole response body as text and parses it as a
 * JSON object, returning that object or null. JSON parse errors and I/O errors, including a
 * malformed URL, are logged at level 6 and turn into null instead of propagating.
 */
package analytics

import com.pelvaro.client.Receiver.util.AppLog
import java.io.IOException
import java.net.URL
import org.apache.commons.io.IOUtils
import org.json.JSONException
import org.json.JSONObject

class CasPublicIpProvider {


    companion object {
        private const val TAG = "CasPublicIPProvider"

        fun getTag(): String {
            return TAG
        }

        fun fetchPublicIp(casUrl: String): JSONObject? {
            var json: JSONObject? = null

            try {
                val url = URL(casUrl)
                val urlConnection = url.openConnection()

                val inputStream = urlConnection.getInputStream()
                val contentEncoding = urlConnection.getContentEncoding()

                // Falls back to UTF-8 when the connection reports no content encoding.
                val encoding = contentEncoding ?: "UTF-8"

                val body = IOUtils.toString(inputStream, encoding)

                json = JSONObject(body)
            } catch (je: JSONException) {
                AppLog.println(getTag(), "Exception while creating connection with CAS URL " + je.message, 6)
            } catch (je: IOException) {
                AppLog.println(getTag(), "Exception while creating connection with CAS URL " + je.message, 6)
            }

            return json
        }
    }
}
