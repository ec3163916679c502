/*
 * Manages files and folders inside the app's private files directory: creating folders, deleting,
 * counting entries and writing content delivered as JSON. createFolder, deleteLocal, replaceFile
 * and saveFile pass caller paths through resolveInside, which rejects anything outside filesDir.
 * saveFile takes the "content" string from a JSON stream, encrypts it when the path contains
 * "keys", and writes it as UTF-8. replaceFile deletes the existing file and then hands off to
 * saveFile. Errors are logged and reported as -1 or false, or are dropped, depending on the
 * method.
 */
package app.storage

import android.content.Context
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.IoUtils
import com.pelvaro.shield.crypto.CtxShieldCrypto
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.json.JSONObject

internal class DeviceStorageHolder
{
    companion object DeviceStorage {
        /**
         * Both paths are made canonical, so ".." segments and symlinks are resolved before
         * comparing. The separator suffix stops a sibling such as "files2" from matching "files".
         * For example, base /data/files with "../x" resolves to /data/x and yields null, while an
         * empty relative path resolves to the base itself and is accepted.
         */
        private fun resolveInside(base: File, relativePath: String): File? {
            val baseDir = base.canonicalFile
            val target = File(baseDir.toString() + "/" + relativePath).canonicalFile
            return if (target == baseDir || target.path.startsWith(baseDir.path + File.separator)) target else null
        }

        /**
         * Returns 1 whether the folder was created or already existed. Returns -1 when filesDir is
         * null, when the path escapes it, or when an exception is thrown.
         */
        fun createFolder(ctx: Context, name: String) : Int {
            try {
                val filesDir: File = ctx.filesDir ?: return -1
                val folder = resolveInside(filesDir, name) ?: return -1
                if (!folder.exists()) {
                    folder.mkdirs()
                }
            } catch (e: Exception) {
                AppLog.error(
                    "Shield:DeviceStorage",
                    "createFolder exception occurred" + e.message
                )
                return -1
            }
            return 1
        }

        /**
         * Recursively removes the fixed ConnectionLeases folder under filesDir; failures are only
         * logged.
         */
        fun deleteAllLeases(ctx: Context) {
            val file = File(ctx.filesDir.toString() + "/" + "ConnectionLeases")
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(file);
            } catch (ex: Exception) {
                AppLog.error(
                    "Shield:DeviceStorage",
                    "deleteAllKeysLeases exception occurred" + ex.message
                )
            }
        }

        fun deleteLocal(ctx: Context, filePath: String) {
            val fileData: File = ctx.filesDir ?: return
            try {
                AppLog.info("Shield:DeviceStorage", "CLSync: delete file $fileData/$filePath")

                val file = resolveInside(fileData, filePath)
                if (file == null) {
                    AppLog.error("Shield:DeviceStorage", "deleteLocal path outside files directory")
                    return
                }
                // Directories are removed with all their contents; anything else is removed with a
                // single delete whose result is not reported.
                if (file.isDirectory) {
                    org.apache.commons.io.FileUtils.deleteDirectory(file)
                } else {
                    file.delete()
                }
            } catch (ex: Exception) {
                AppLog.error("Shield:DeviceStorage", "deleteLocal exception occurred" + ex.message)
            }
        }

        /**
         * Counts direct entries only, both files and subfolders, without recursing. Returns 0 when
         * the path is missing or is not a directory, because list() returns null in those cases.
         */
        fun countFiles(ctx: Context, path: String): Int {
            val file = File(ctx.filesDir.toString() + "/" + path)
            if (file.list() != null) {
                return file.list().size
            }
            AppLog.error(
                "Shield:DeviceStorage",
                "file path count is 0 : " + ctx.filesDir + "/" + path
            )
            return 0
        }

        fun replaceFile(ctx: Context, inputStream: InputStream, filePath: String): Boolean {
            AppLog.info("Shield:DeviceStorage", "CLSync: replace file $filePath")
            val fileData = ctx.filesDir ?: return false
            return try {
                val fileToReplace = resolveInside(fileData, filePath) ?: return false
                // The old file is removed before saving, so if saveFile returns false the previous
                // content is already gone.
                fileToReplace.delete()
                saveFile(ctx, inputStream, filePath, CtxShieldCrypto.ClSyncHelpers)
            } catch (e: java.lang.Exception) {
                AppLog.error(
                    "Shield:DeviceStorage",
                    "replaceFile exception occurred" + e.message
                )
                false
            }
        }

        fun saveFile(ctx: Context, inputStream: InputStream, filePath: String, cryptoObj: CtxShieldCrypto.ClSyncHelpers): Boolean {
            AppLog.verbose("Shield:DeviceStorage", "CLSync: creating file $filePath")
            val fileData: File = ctx.filesDir ?: return false
            return try {
                val currentFile = resolveInside(fileData, filePath) ?: return false

                val jsonStr = IoUtils.readToString(inputStream)
                // Malformed JSON throws here, and the catch below turns that into false.
                val json = JSONObject(jsonStr)
                val fileContent =
                    if (json.has("content")) json.getString("content") else {
                        AppLog.error(
                            "Shield:DeviceStorage",
                            "Get file from server does not have content value."
                        )
                        // This return exits saveFile from inside the if-expression, and nothing is
                        // written.
                        return false
                    }

                var processedFileContent: String = fileContent
                // key files are stored encrypted
                if(filePath.contains("keys")) {
                    val fileContentBytes = fileContent.toByteArray(Charsets.UTF_8)
                    processedFileContent = cryptoObj.performEncryptionFor(fileContentBytes)
                }
                // An existing file is truncated, and use closes the stream even if the write
                // throws. Parent folders are not created, so a missing parent ends in the catch
                // and the method returns false.
                FileOutputStream(currentFile).use { out ->
                    out.write(processedFileContent.toByteArray(Charsets.UTF_8))
                    out.flush()
                }
                return true
            } catch (e: java.lang.Exception) {
                AppLog.error("Shield:DeviceStorage", "saveFile exception occurred" + e.message)
                false
            }
        }
    }
}
