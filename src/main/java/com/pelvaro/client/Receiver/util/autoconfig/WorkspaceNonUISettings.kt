package com.pelvaro.client.Receiver.util.autoconfig

import android.content.Context
import android.preference.PreferenceManager
import android.util.Base64
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.client.Receiver.util.ReceiverHelper
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

private val isConfigStorePresentVal = AtomicBoolean(false)

private const val TAG = "WorkspaceNonUISettings"

/**
 * The settings without a screen that a config store can set: their defaults, and the values read
 * for the current config store (loadNonUISettingsForConfigStore). Both go to the session launch.
 */
class WorkspaceNonUISettings {
    companion object {
        private val defaultValForNonUISettingsMap = hashMapOf<String, Any>("genericUsbRedirection" to "false")
        private val currentNonUISettingsMap = HashMap<String, Any>()

        @JvmStatic
        fun getDefaultValForNonUISettingsMap(): HashMap<String, Any> = defaultValForNonUISettingsMap

        @JvmStatic
        fun getCurrentNonUISettingsMap(): HashMap<String, Any> = currentNonUISettingsMap
    }
}

/**
 * Il metodo controlla se almeno uno degli URI delle store salvate è presente nell'elenco degli URI
 * fornito dal repository e memorizza il risultato in isConfigStorePresentVal
 */
fun isConfigStorePresent() {
    val storeInputList: List<IStoreRepository.StoreInput> = StoreRepositoryImpl.getInstance().getAllStoreInputs()

    // An empty input list leaves the flag false, so config store policies are not applied.
    if (storeInputList == null || storeInputList.isEmpty()) {
        isConfigStorePresentVal.set(false) // no store input present
        return
    }

    val uriList = StoreRepositoryImpl.getInstance().getStoreUris()

    if (uriList == null || uriList.isEmpty()) {
        isConfigStorePresentVal.set(false) // no store list
        return
    }

    val uriListFromStoreInputList: ArrayList<URI> = ArrayList()

    for (storeInput in storeInputList) {
        // Addresses are normalized to an https authority so they compare equal to the repository
        // uris.
        val parsedUri = ReceiverHelper.toHttpsAuthority(storeInput.store.address)
        uriListFromStoreInputList.add(parsedUri)
    }

    // True as soon as one saved store address, reduced to its https authority, appears among the
    // repository uris.
    val ret = uriListFromStoreInputList.any { uriList.contains(it) }

    isConfigStorePresentVal.set(ret)
}

/**
 * Svuota la currentNonUISettingsMap e vi inserisce le impostazioni lette dalla ConfigStore
 * (attualmente solo genericUsbRedirection), che sono salvate cifrate e vanno decifrate
 */
fun loadNonUISettingsForConfigStore() {
    // The map is cleared first, so a missing or unreadable setting leaves no stale value behind.
    WorkspaceNonUISettings.getCurrentNonUISettingsMap().clear()
    val defaultKeys = WorkspaceNonUISettings.getDefaultValForNonUISettingsMap().keys
    for (nonUiSettingsKey in defaultKeys) {
        if (nonUiSettingsKey.equals("genericUsbRedirection", ignoreCase = true)) {
            val configStoreSetting = getUsbRedirectionConfigStoreSetting()
            // Null means nothing was saved, in which case the key is left out of the map.
            if (configStoreSetting != null) {
                WorkspaceNonUISettings.getCurrentNonUISettingsMap().put("genericUsbRedirection", configStoreSetting)
            }
        }
    }
}

fun shdApplyConfigStorePolicies(): Boolean {
    return isConfigStorePresentVal.get()
}

/**
 * Legge e decifra il valore salvato dell'impostazione genericUsbRedirection;
 * restituisce "false" se il valore risulta alterato
 */
private fun getUsbRedirectionConfigStoreSetting(): String? {
    try {
        val context: Context = CitrixApplication.getAppContext()
        // A missing key returns null, unlike a corrupt value, which falls back to "false".
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains("genericUsbRedirection")) {
            // nessuna impostazione salvata
            return null
        }
        val base64UsbRedirectionSetting = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("genericUsbRedirection", null) ?: return null
        val keyStoreCipher: KeyStoreCipher = KeyStoreCipher.getInstance()
        // The stored value is Base64 of encrypted bytes; decoding or decryption errors reach the
        // catch below.
        val status = String(keyStoreCipher.decrypt(Base64.decode(base64UsbRedirectionSetting, Base64.NO_WRAP)))
        // Only "true" or "false", in any case, are accepted; any other decrypted text counts as
        // altered.
        if (status.equals("true", ignoreCase = true) || status.equals("false", ignoreCase = true)) {
            return status
        }
        AppLog.error(TAG, "UsbRedirection setting has been tampered with")
    } catch (e: Exception) {
        // Any exception is reported the same way as an invalid value and also ends in "false".
        AppLog.error(TAG, "UsbRedirection setting has been tampered with")
    }
    // Default value if the setting is tampered with
    return "false"
}
