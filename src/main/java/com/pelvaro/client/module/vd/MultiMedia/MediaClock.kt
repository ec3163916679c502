package com.pelvaro.client.module.vd.MultiMedia

/**
 * Holds a pair of reference points, one real-time and one media-time in microseconds, both
 * starting at zero.
 */
class MediaClock {
    @JvmField
    var refRealTimeUs: Long = 0
    @JvmField
    var refMediaTimeUs: Long = 0
}
