package com.pelvaro.clmsdk

/**
 * File access that the lease library's native side calls back into: its config and temp
 * folders under the app's files, ICA files, and reading and writing lease data.
 */
interface IFileUtils {
    fun createDir(path: String?): String?
    fun createTempIcaFile(path: String?): String?
    fun formatTime(epochTime: Long): String
    fun getConfigPath(): String
    fun getEndPointDeviceId(): String
    fun getFileContent(filePath: String?): ByteArray?
    fun getFilesAtPath(path: String?, pattern: String?): Array<String>
    fun getNewGUID(): String
    fun getTempFolderPath(): String
    fun removeDir(path: String?)
    fun writeContent(data: String?, filePath: String?): Boolean
}
