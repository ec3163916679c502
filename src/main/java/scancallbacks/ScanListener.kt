package scancallbacks

/** Told when the scanned items kept on disk have been loaded back into the list. */
interface ScanListener {
    fun onItemsRestored()
}
