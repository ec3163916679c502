package com.pelvaro.client.Receiver.logger

/**
 * The three log levels the log settings screen offers; level is the index of its label.
 */
enum class WorkspaceLogLevels(val level: Int) {
    LOW(0),
    MEDIUM(1),
    VERBOSE(2)
}
