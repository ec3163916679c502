package app.storage.type

/** The NodeType column of CLSyncMetaDataTable. */
enum class LeaseNodeType(val value: Int) {
    RESOURCE(1)
}
