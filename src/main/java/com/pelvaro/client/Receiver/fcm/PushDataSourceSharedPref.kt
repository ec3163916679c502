/*
 * Stores push registration data in an injected preferences store and returns it as Rx Observables.
 * Saving writes the customer, user and endpoint values encrypted and the store ids in plain form.
 * Reading returns them only when a customer id exists and the saved store id matches the requested
 * store; otherwise it returns NoDataError. Device state (id, registered flag, status) uses
 * separate keys. Only registerDevice and unregisterDevice write that state, and
 * removePushRegistrationParams clears it only when asked. Reads and writes must use the same
 * getter style, encrypted or plain, for each key.
 */
package com.pelvaro.client.Receiver.fcm

import io.reactivex.Observable
import app.store.registration.PushRegistrationParams
import app.store.registration.PushRegistrationResult
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import java.net.URLDecoder
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

class PushDataSourceSharedPref: KoinComponent, PushRegistrationDataSource {

    private val TAG = "PushDataSourceSharedPref"

    /**
     * Koin resolves this lazily on first access, using the named qualifier to pick which
     * AppPreferences binding to use.
     */
    private val sharedPref: AppPreferences by inject(named("defaultSharedPreference"))

    override fun savePushRegistrationParams(params: PushRegistrationParams) {
        AppLogger.debug(TAG, "Saving push registration params")

        /** NOTE: If new parameters are added, update the removePushRegistrationParams() method **/
        sharedPref.putEncryptedString("sharedPrefCustomerId", params.customerId)
        sharedPref.putEncryptedString("sharedPrefUserId", params.userId)
        sharedPref.putEncryptedString("sharedPrefRegistrationUrl", params.deviceRegistrationEndpoint)
        sharedPref.putEncryptedString("sharedPrefDeRegistrationUrl", params.deviceDeRegistrationEndpoint)

        sharedPref.putString("sharedPrefStoreInstanceId", params.storeInstanceId)
        sharedPref.putString("sharedPrefStoreGuid", params.storeGuid)
        sharedPref.putString("sharedPrefStoreId", params.storeId)

    }

    override fun getPushRegistrationParams(store: IStoreRepository.StoreInput): Observable<PushRegistrationParams> {

        AppLogger.debug(TAG, "Getting push registration params")
        // The customer id acts as a presence marker: when it is missing, no other key is read and
        // the stream fails with NoDataError.
        val customerId = sharedPref.getEncryptedString("sharedPrefCustomerId", null)

        if (customerId != null) {
            val params = PushRegistrationParams(
                deviceRegistrationId = sharedPref.getEncryptedString("sharedPrefPushDeviceId", null),
                userId = sharedPref.getEncryptedString("sharedPrefUserId", null),
                deviceRegistrationEndpoint = sharedPref.getEncryptedString("sharedPrefRegistrationUrl", null),
                deviceDeRegistrationEndpoint = decode(sharedPref.getEncryptedString("sharedPrefDeRegistrationUrl", null)),
                customerId = sharedPref.getEncryptedString("sharedPrefCustomerId", null),
                storeInstanceId = sharedPref.getString("sharedPrefStoreInstanceId", null),
                storeGuid = sharedPref.getString("sharedPrefStoreGuid", null),
                storeId = sharedPref.getString("sharedPrefStoreId", null),
                isDeviceRegistered = sharedPref.getBoolean("sharedPrefDeviceRegistered", false)
            )
            // For example, params saved for store id "12" but requested for "34" cause a warning,
            // a full wipe and an error, so the caller must save params again for the new store.
            if (store.store.storeId == params.storeId) {
                return Observable.just(params)
            } else {
                AppLogger.warn(TAG, "PushPushRegistrationParams are saved for different store")
                // Passing true also drops the device id, registered flag and status, so
                // registration state from the previous store is not reused.
                removePushRegistrationParams(true)
                return Observable.error(NoDataError())
            }
        }
        return Observable.error(NoDataError())
    }

    /**
     * With clearDeviceData false, the device keys survive, so a later save of new params keeps the
     * existing registration.
     */
    override fun removePushRegistrationParams(clearDeviceData: Boolean) {
        AppLogger.debug(TAG, "Removing push registration params")
        sharedPref.remove("sharedPrefCustomerId")
        sharedPref.remove("sharedPrefUserId")
        sharedPref.remove("sharedPrefRegistrationUrl")
        sharedPref.remove("sharedPrefDeRegistrationUrl")
        sharedPref.remove("sharedPrefStoreInstanceId")
        sharedPref.remove("sharedPrefStoreGuid")
        sharedPref.remove("sharedPrefStoreId")
        if (clearDeviceData) {
            sharedPref.remove("sharedPrefPushDeviceId")
            sharedPref.remove("sharedPrefDeviceRegistered")
            sharedPref.remove("sharedPrefDeviceDeRegistrationStatus")
        }
    }

    override fun registerDevice(params: PushRegistrationParams): Observable<PushRegistrationResult> {
        AppLogger.debug(TAG, "Registering device")

        // A null or empty id skips the write, so any previously stored device id stays in place.
        if (!params.deviceRegistrationId.isNullOrEmpty()) {
            AppLogger.debug(TAG, "device registered, id obtained, updating")
            sharedPref.putEncryptedString("sharedPrefPushDeviceId", params.deviceRegistrationId)
        } else {
            AppLogger.debug(TAG, "device registered, but no id, hence not updating")
        }
        // The registered flag and a "200" status are written even when no id was obtained, and a
        // null id is then reported as an empty one.
        sharedPref.putBoolean("sharedPrefDeviceRegistered", true)
        sharedPref.putString("sharedPrefDeviceDeRegistrationStatus", "200")
        return Observable.just(PushRegistrationResult(
            deviceId = params.deviceRegistrationId.orEmpty()
        ))
    }

    /**
     * The response code is stored as given, null included, and the emitted value is always an
     * empty string.
     */
    override fun unregisterDevice(params: PushRegistrationParams, responseCode: String?): Observable<String> {
        AppLogger.debug(TAG, "Unregistering device")
        sharedPref.putString("sharedPrefPushDeviceId", null)
        sharedPref.putBoolean("sharedPrefDeviceRegistered", false)
        sharedPref.putString("sharedPrefDeviceDeRegistrationStatus", responseCode)
        return Observable.just("")
    }

    internal fun decode(url: String?): String? {
        // The one-argument URLDecoder.decode uses the platform default charset and turns "+" into
        // a space, for example "a%2Fb+c" becomes "a/b c".
        return if (url != null) URLDecoder.decode(url) else null
    }

    // Re-writes plainly stored values through the encrypted setter
    fun encryptOnUpgrade() {
        AppLogger.info(TAG, "Encrypting FCM data on upgrade")
        // Each value is read with the plain getter and written back under the same key through the
        // encrypted setter. It therefore expects values that have not been encrypted yet.
        sharedPref.putEncryptedString("sharedPrefCustomerId", sharedPref.getString("sharedPrefCustomerId", ""))
        sharedPref.putEncryptedString("sharedPrefRegistrationUrl", sharedPref.getString("sharedPrefRegistrationUrl", ""))
        sharedPref.putEncryptedString("sharedPrefDeRegistrationUrl", sharedPref.getString("sharedPrefDeRegistrationUrl", ""))
    }
}
