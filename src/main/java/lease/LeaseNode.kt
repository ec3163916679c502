package lease

/**
 * A node of a store's connection-lease tree as CLSyncMetaDataTable keeps it: its name, when it
 * was created and last modified, its etag and its node type (see LeaseNodeType).
 */
data class LeaseNode(val nodeName: String?, val createTime: String?, val lastModified: String?, val etag: String?, val nodeType: Int) {
    /** Where the node lies on the device, relative to the files directory, once the sync has placed it. */
    var path: String? = null
}
