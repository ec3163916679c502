/*
 * Converts CST values between plain text and Base64 text holding bytes encrypted by the key store
 * cipher, and sends CST changes to the store data provider. encrypt and decrypt both get the
 * cipher through getCipher, and decryptToInt and convertCursor build on decrypt to turn encrypted
 * columns into integers. updateCSTValue runs on a coroutine and puts the store URL, column name
 * and value into the query string of a content URI whose path picks the DirectICAStore or
 * AddedStore table.
 */
package com.pelvaro.client.Receiver.repository.cst

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Base64
import com.pelvaro.client.Receiver.repository.keystore.Encryption
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher
import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Helper object for CST values stored through the store data content provider.
 */

object CSTProviderHelper {

    enum class StoreType {
        ADDED_STORE,
        DIRECT_ICA_STORE
    }

    // Decodes Base64 and decrypts with the key store cipher; null input yields an empty string
    fun decrypt(data: String?): String {
        if (data == null) return ""
        // Uses NO_WRAP to match encrypt, so the two round-trip; input that is not valid Base64
        // makes Base64.decode throw IllegalArgumentException.
        val encryptedData = Base64.decode(data, Base64.NO_WRAP)
        val decrypt = getCipher().decrypt(encryptedData)
        return String(decrypt)
    }

    /**
     * Null, empty or blank input gives null; otherwise the decrypted text must parse as an Int or
     * toInt throws NumberFormatException.
     */
    fun decryptToInt(data: String?): Int? {
        if (data.isNullOrBlank()) return null
        return decrypt(data).toInt()
    }

    fun encrypt(dataToEncrypt: String?): String {
        // The output has no line breaks, so it fits in one column value and decrypt can reverse
        // it.
        return Base64.encodeToString(
            getCipher().encrypt(dataToEncrypt?.toByteArray()),
            Base64.NO_WRAP,
        )
    }

    /**
     * Reads only column 0 of each row, so a null or empty source gives an empty one-column cursor
     * and blank values become null entries; use closes the source even if decryption throws.
     */
    fun convertCursor(cursor: Cursor?): Cursor {
        val cstValues = MatrixCursor(arrayOf("CST_Value_Column"))
        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    val rowData = arrayOf(decryptToInt(it.getString(0)))
                    cstValues.addRow(rowData)
                } while (it.moveToNext())
            }
        }
        return cstValues
    }

    fun getCipher(): Encryption {
        return KeyStoreCipher.getInstance()
    }

    private val accessTypes = arrayOf(
        "CdmAccess", "MicrophoneAccess", "LocationAccess",
        "CameraAccess",
    )

    fun getAccessTypes(): Array<String> {
        // Returns the same array instance each time, so a caller that changes it changes it for
        // every caller.
        return accessTypes
    }

    fun updateCSTValue(
        context: Context,
        cstData: CSTStoreListData,
        cstColumnName: String,
        cstValue: Int,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
    ): Job {
        // Each call creates a new scope, so the returned Job is the only way to wait for or cancel
        // the update.
        return CoroutineScope(dispatcher).launch {
            val baseUriString = "content://com.pelvaro.client.Receiver.repository.storage.StoreDataProvider"
            val tableName = if (cstData.isDirectICAStore) {
                "DirectICAStore"
            } else {
                "AddedStore"
            }
            val uriString = "$baseUriString/$tableName"

            // appendQueryParameter encodes each value, so a store URL containing ":" or "/"
            // reaches the provider intact.
            val builder = Uri.parse(uriString).buildUpon()
                .appendQueryParameter("StoreParameter", cstData.storeUrl)
                .appendQueryParameter(
                    "CSTColumnParameter",
                    cstColumnName,
                )
                .appendQueryParameter(
                    "CSTValueParameter",
                    cstValue.toString(),
                )

            // The update carries its data only in the URI query string, with empty ContentValues
            // and a null selection.
            context.contentResolver.update(builder.build(), ContentValues(), null, null)
        }
    }
}
