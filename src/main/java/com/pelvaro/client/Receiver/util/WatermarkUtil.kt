/*
 * Supplies the watermark script and the device's public IP address, both as plain calls and as
 * RxJava Observables that fetchWatermarkWithIp zips into one pair. The script comes from the
 * caller or from an asset file, and the IP comes from a JSON lookup at ipLookupUrl. Caught
 * failures are logged through a Koin-injected logger and turned into empty strings, so each
 * Observable emits one value and completes instead of signalling an error.
 */
package com.pelvaro.client.Receiver.util

import analytics.CasPublicIpProvider
import android.content.Context
import com.pelvaro.client.Receiver.common.Logger as ILogger
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.UnknownHostException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.java.KoinJavaComponent
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

class WatermarkUtil : KoinComponent {

    companion object WatermarkCompanion {
        private val tag: String = "WatermarkUtil"
        var watermarkFileName: String = "watermark.js"
        // Default IP lookup endpoint
        var ipLookupUrl: String = System.getProperty("iplookup.url", "https://ip-lookup.example/api/locateip")
        /**
         * Resolved from Koin on first use, so Koin must be started before any error is logged
         * here.
         */
        private val loggerLazy: Lazy<ILogger> = KoinJavaComponent.inject(ILogger::class.java)
        private val logger: ILogger get() = loggerLazy.value

        /**
         * Emits the public IP address asynchronously.
         * Use [fetchWatermarkWithIp] to get both JS and IP in one chain.
         */
        fun getIPAddress(): Observable<String> =
            Observable.create { emitter -> emitPublicIpAddress(emitter) }

        /**
         * The lookup blocks on the subscribing thread, since no scheduler is set here; a failed
         * lookup arrives as an empty string, not through onError.
         */
        private fun emitPublicIpAddress(emitter: ObservableEmitter<String>) {
            emitter.onNext(getPublicIpAddress())
            emitter.onComplete()
        }

        /**
         * Fetches watermark JS and IP in one reactive chain.
         * Returns a Pair of (watermark JS content, public IP address).
         */
        fun fetchWatermarkWithIp(
            context: Context,
            watermarkJSContent: String
        ): Observable<Pair<String, String>> =
            getJSContent(context, watermarkJSContent)
                .zipWith(getIPAddress()) { js, ip -> Pair(js, ip) }

        /**
         * Reactive watermark JS: emits the given content if non-empty, otherwise reads from assets.
         */
        fun getJSContent(context: Context, watermarkJSContent: String): Observable<String> {
            // Non-empty content is emitted as is, and the asset file is not read.
            if (watermarkJSContent.isNotEmpty()) {
                return Observable.just(watermarkJSContent)
            }
            return Observable.create { emitter -> emitWatermarkJs(context, emitter) }
        }

        private fun emitWatermarkJs(context: Context?, emitter: ObservableEmitter<String>) {
            emitter.onNext(getWatermarkJsContent(context))
            emitter.onComplete()
        }

        fun escapeBackslashes(store: StoreFrontStore?): String {
            var qualifiedUserName: String = store?.getQualifiedUserName() ?: ""
            if (qualifiedUserName.contains("\\") == true) {
                qualifiedUserName = qualifiedUserName.replace("\\", "\\\\") ?: ""
            }
            return qualifiedUserName
        }

        fun getPublicIpAddress(): String {
            var ipAddress: String = ""
            try {
                // Any failure, such as an unknown host or a missing publicIPv4 key, yields "".
                var locusClient: JSONObject? = CasPublicIpProvider.fetchPublicIp(ipLookupUrl)
                // A null response leaves the address empty; the publicIPv4 value is turned into
                // text with toString, whatever its JSON type.
                if (locusClient != null) {
                    ipAddress = locusClient.get("publicIPv4").toString()
                }
            }catch (e: UnknownHostException) {
                logger.error(tag, "IP Address not found: $e")
                ipAddress = ""
            } catch (e: Exception) {
                logger.error(tag, "IP Address lookup failed: $e")
                ipAddress = ""
            }
            return ipAddress
        }

        fun getWatermarkJsContent(context: Context?): String {
            // Without a context there are no assets to open, so the result is empty.
            if (context == null) {
                return ""
            }
            var watermarkFileContent: String = ""
            try {
                val stream: InputStream = context.assets.open(watermarkFileName)
                val input: BufferedReader = stream.bufferedReader()
                // use closes the reader, and with it the asset stream, even when readText throws.
                watermarkFileContent = input.use { it.readText() }
                stream?.close()
            } catch (e: FileNotFoundException) {
                watermarkFileContent = ""
                logger.error(tag, "Unable to find File in Assests:  $e")
            } catch (e: IOException) {
                watermarkFileContent = ""
                logger.error(tag, "Error in reading file:  $e")
            }
            return watermarkFileContent
        }
    }
}
