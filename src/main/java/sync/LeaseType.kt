package sync

import app.storage.type.LeaseNodeType

/** Node types of the connection-lease tree as the sync compares them (the NodeType column). */
object LeaseType {
    /** A file (resource) node; any other type is a folder. */
    @JvmStatic
    fun getFileType(): Int = LeaseNodeType.RESOURCE.value
}
