package scanevents

/** Told when the user deletes a scanned item, by the item's id. */
interface ScanEventListener {
    fun onDelete(id: Int)
}
