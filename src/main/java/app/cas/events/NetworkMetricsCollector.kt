/*
 * Keeps running averages and peaks for download speed, upload speed and round-trip time in
 * companion-object fields, so every instance reads and updates the same figures. Each record
 * method first bumps its own sample count, then folds the sample into the average through
 * computeAverage and raises the maximum when the sample is larger; reset zeroes all nine fields.
 */
package app.cas.events

import app.logging2.Logger2
import kotlin.math.max

/** Lock-free running averages and maxima of network metrics. */
class NetworkMetricsCollector {
    /**
     * After a reset each count is zero, so the next sample of a metric becomes both its average
     * and its maximum.
     */
    fun reset() {
        uploadSpeedAverage = 0L
        downloadSpeedAverage = 0L
        rttAverage = 0L
        uploadSpeedMax = 0L
        downloadSpeedMax = 0L
        rttMax = 0L
        uploadSampleCount = 0L
        downloadSampleCount = 0L
        rttSampleCount = 0L
    }

    /**
     * Incremental mean with no running sum: an average of 100 over two samples plus a third sample
     * of 130 gives (100*2+130)/3 = 110. Division truncates, so an average of 10 and a sample of 15
     * at count 2 gives 12.
     */
    private fun computeAverage(previousAvg: Long, sample: Long, count: Long): Long {
        return (previousAvg * (count - 1) + sample) / count
    }

    fun recordDownloadSpeed(bytesPerSecond: Long) {
        try {
            // The count is raised before averaging so it already includes this sample and is at
            // least 1 as the divisor.
            downloadSampleCount++
            downloadSpeedAverage = computeAverage(downloadSpeedAverage, bytesPerSecond, downloadSampleCount)
            downloadSpeedMax = max(downloadSpeedMax, bytesPerSecond)
        } catch (e: Exception) {
            Logger2.logError("CasNetworkMetricsCollector", "Exception while updating download speed metrics: $e")
        }
    }

    fun recordUploadSpeed(bytesPerSecond: Long) {
        try {
            uploadSampleCount++
            uploadSpeedAverage = computeAverage(uploadSpeedAverage, bytesPerSecond, uploadSampleCount)
            uploadSpeedMax = max(uploadSpeedMax, bytesPerSecond)
        } catch (e: Exception) {
            Logger2.logError("CasNetworkMetricsCollector", "Exception while updating upload speed metrics: $e")
        }
    }

    fun recordRoundTripTime(ms: Long) {
        try {
            rttSampleCount++
            rttAverage = computeAverage(rttAverage, ms, rttSampleCount)
            rttMax = max(rttMax, ms)
        } catch (e: Exception) {
            Logger2.logError("CasNetworkMetricsCollector", "Exception while updating round trip time metrics: $e")
        }
    }

    companion object {
        @Volatile
        @JvmStatic
        var uploadSpeedAverage = 0L
            private set

        @Volatile
        @JvmStatic
        var downloadSpeedAverage = 0L
            private set

        @Volatile
        @JvmStatic
        var rttAverage = 0L
            private set

        @Volatile
        @JvmStatic
        var uploadSpeedMax = 0L
            private set

        @Volatile
        @JvmStatic
        var downloadSpeedMax = 0L
            private set

        @Volatile
        @JvmStatic
        var rttMax = 0L
            private set

        @Volatile
        private var uploadSampleCount = 0L

        @Volatile
        private var downloadSampleCount = 0L

        @Volatile
        private var rttSampleCount = 0L
    }
}
