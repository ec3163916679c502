/*
 * Pairs a LeaseNode with its row id, parent id and optional file path.
 */
package app.storage

import lease.LeaseNode

data class LeaseNodeClient(val _id: Int, var parentId : Int, var filePath :String?,val leaseNode: LeaseNode)
