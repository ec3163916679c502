package scancallbacks

/** Told how converting the scanned items (to a PDF or JPEG files) ended. */
interface ScanSession {
    fun onConversionSuccess()

    fun onConversionFailure()
}
