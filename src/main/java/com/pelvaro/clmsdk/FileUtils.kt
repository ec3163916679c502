/*
 * Gives the lease code file access confined to the app's files directory. Each method that takes a
 * path normalizes it first, which collapses .. segments. It acts only when the absolute result
 * starts with filesDir's path; otherwise it logs and returns null, false, an empty array or
 * nothing. The remaining helpers build fixed folder paths under filesDir, format times and create
 * random ids.
 */
package com.pelvaro.clmsdk

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

class FileUtils(private val filesDir: File) : IFileUtils {
    /**
     * One formatter is shared by every formatTime call on this instance, and it uses the device's
     * default time zone.
     */
    private val dateTimeFormatter = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)

    /**
     * Returns the normalized absolute path when the directory exists or could be created, and null
     * when creation fails.
     */
    override fun createDir(path: String?): String? {
        if (path.isNullOrEmpty()) {
            return null
        }

        // Only paths inside filesDir are accepted
        val destDir = File(path).normalize()
        if (destDir.absolutePath.startsWith(filesDir.absolutePath)) {
            return if (destDir.exists() || destDir.mkdirs()) {
                destDir.absolutePath
            } else null
        }
        SecureLogWrapper.e(TAG, "path is invalid")
        return null
    }

    /**
     * Creates missing parent folders, then deletes any existing file at the path and replaces it
     * with a new empty one; the returned path names that empty file.
     */
    override fun createTempIcaFile(path: String?): String? {
        if (path.isNullOrEmpty()) {
            SecureLogWrapper.e(TAG, "path is null or empty")
            return null
        }

        val destFile = File(path).normalize()
        if (destFile.absolutePath.startsWith(filesDir.absolutePath)) {
            val parentDir = destFile.parentFile
            return if (parentDir != null && (parentDir.exists() || parentDir.mkdirs())) {
                destFile.delete()
                destFile.createNewFile()
                destFile.absolutePath
            } else null
        }
        SecureLogWrapper.e(TAG, "path provided is not valid")
        return null
    }

    /**
     * Hyphens replace colons in the time part, so the result contains no colons.
     */
    override fun formatTime(epochTime: Long): String {
        return dateTimeFormatter.format(Date(epochTime))
    }

    override fun getConfigPath(): String = "${filesDir.absolutePath}${File.separator}${CLCONFIG}${File.separator}"

    /**
     * Returns a new random UUID on every call, so the value differs from call to call.
     */
    override fun getEndPointDeviceId(): String = UUID.randomUUID().toString()

    override fun getFileContent(filePath: String?): ByteArray? {
        return if (filePath.isNullOrEmpty()) {
            SecureLogWrapper.e(TAG, "getFileContent: file not found")
            null
        } else {
            val file = File(filePath).normalize()
            if (file.absolutePath.startsWith(filesDir.absolutePath)) {
                // Reads in 4096-byte blocks until read returns -1, so an empty file yields an
                // empty array, not null.
                val buffer = ByteArray(BLOCK_SIZE)
                val output = ByteArrayOutputStream()
                output.use {
                    FileInputStream(file).use {
                        var count: Int
                        while (true) {
                            count = it.read(buffer)
                            if (count == -1) {
                                break
                            }
                            output.write(buffer, 0, count)
                        }
                        output.toByteArray()
                    }
                }
            } else {
                SecureLogWrapper.e(TAG, "getFileContent: file path invalid")
                null
            }
        }
    }

    override fun getFilesAtPath(path: String?, pattern: String?): Array<String> {
        SecureLogWrapper.d(TAG, "getFilesAtPath: $path, pattern $pattern")
        // Turn the wildcard pattern into a regex
        val escapedPattern = pattern?.replace(".", "\\.")
        val p = if (escapedPattern == null) null else escapedPattern.replace("*", ".*")
        if (p.isNullOrEmpty() || path.isNullOrEmpty()) {
            return SENTINAL
        }

        val file = File(path).normalize()
        // A missing directory is only logged; listFiles then returns null, and the method returns
        // the empty array.
        if (!file.exists()) {
            SecureLogWrapper.e(TAG, "getFilesAtPath: $path doesn't exist")
        }
        if (file.absolutePath.startsWith(filesDir.absolutePath)) {
            var filenames: Array<String>? = null
            val patternRegex = Pattern.compile(p, Pattern.CASE_INSENSITIVE)
            // The whole name must match, and case is ignored.
            val filterFileName = FileFilter { entry -> patternRegex.matcher(entry.name).matches() }
            file.listFiles(filterFileName)?.let {
                filenames = Array(it.size) { idx -> it[idx].name}
            }
            return filenames?: SENTINAL
        } else {
            SecureLogWrapper.e(TAG, "path is invalid")
            return SENTINAL
        }
    }

    override fun getNewGUID(): String = UUID.randomUUID().toString()

    override fun getTempFolderPath(): String = "${filesDir.absolutePath}${File.separator}${CLM}${File.separator}"

    override fun removeDir(path: String?) {
        if (path.isNullOrEmpty()) {
            return
        }

        val file = File(path).normalize()
        if (file.absolutePath.startsWith(filesDir.absolutePath)) {
            if (file.exists()) {
                // Deletes the folder and everything under it; a missing folder is not an error.
                file.deleteRecursively()
            }
        } else {
            SecureLogWrapper.e(TAG, "path is invalid")
        }
    }

    override fun writeContent(data: String?, filePath: String?): Boolean {
        // Empty data counts as failure and leaves any existing file untouched.
        if (filePath.isNullOrEmpty() || data.isNullOrEmpty()) {
            SecureLogWrapper.e(TAG, "writeContent: file path or data is empty")
            return false
        }

        val file = File(filePath).normalize()
        if (file.absolutePath.startsWith(filesDir.absolutePath)) {
            // Replaces the whole file with the UTF-8 bytes of data.
            FileOutputStream(file).use {
                it.write(data.toByteArray())
            }
            return true
        } else {
            SecureLogWrapper.e(TAG, "writeContent: file path invalid")
            return false
        }
    }

    companion object {
        const val TAG = "FileUtils"
        const val CLM = "clm"
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss"
        const val BLOCK_SIZE = 4096
        const val CLCONFIG = "CLConfig"
        /**
         * One shared empty array is returned for every no-result case.
         */
        val SENTINAL = arrayOf<String>()
    }
}
