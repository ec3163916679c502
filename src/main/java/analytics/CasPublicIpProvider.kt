/*
 * Reads the response body of a given URL as UTF-8 and parses it as a JSON object, returning null
 * instead of throwing when connecting, reading or parsing fails with an I/O or JSON error.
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

                // The body is read as UTF-8; the content encoding names a compression, not a charset.
                val encoding = "UTF-8"

                // `use` closes the stream even when reading throws.
                val body = inputStream.use { IOUtils.toString(it, encoding) }

                // Throws JSONException unless the body is a JSON object, so an array or plain text
                // ends in the null return.
                json = JSONObject(body)
            } catch (je: JSONException) {
                AppLog.println(getTag(), "Exception while creating connection with CAS URL " + je.message, 6)
            } catch (je: IOException) {
                AppLog.println(getTag(), "Exception while creating connection with CAS URL " + je.message, 6)
            }

            // Still null if either catch branch ran.
            return json
        }
    }
}
