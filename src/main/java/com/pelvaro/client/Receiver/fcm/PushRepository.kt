/*
 * Coordinates push registration between a local copy of the parameters and a network source, each
 * resolved lazily from Koin's root scope by its own qualifier. refresh always fetches parameters
 * from the network and saves them locally before passing them on. register reads the local
 * parameters and falls back to the network only on NoDataError. It then registers with the
 * network, copies the returned device id into the parameters and passes them to the local source.
 * unregister requires stored parameters, contacts the network only for a registered device,
 * records the outcome locally, and then calls removePushRegistrationParams(true) for each emitted
 * result.
 */
package com.pelvaro.client.Receiver.fcm

import app.store.registration.PushRegistrationParams
import app.store.registration.PushRegistrationResult
import app.store.registration.PushRegistrationService
import io.reactivex.Observable
import io.reactivex.functions.Function
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ServerException
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named

class PushRepository : KoinComponent, PushRegistrationService {
    private val TAG = "PushRepository"

    // The scope is taken when the repository is built; the instance itself is resolved on first use.
    val sharedPrefDataSource: PushRegistrationDataSource by run {
        val qualifier = named("deviceRegistrationSharedPrefDataSource")
        val scope = getKoin().rootScope
        lazy<PushRegistrationDataSource> { scope.get(PushRegistrationDataSource::class, qualifier, null) }
    }

    /**
     * Both sources share the PushRegistrationDataSource type, so only the qualifier string picks
     * which binding is used.
     */
    val networkDataSource: PushRegistrationDataSource by run {
        val qualifier = named("deviceRegistrationSharedPrefNetworkSource")
        val scope = getKoin().rootScope
        lazy<PushRegistrationDataSource> { scope.get(PushRegistrationDataSource::class, qualifier, null) }
    }

    override fun refresh(store: IStoreRepository.StoreInput): Observable<PushRegistrationParams> {
        return networkDataSource.getPushRegistrationParams(store).flatMap { cloudData ->
            sharedPrefDataSource.savePushRegistrationParams(cloudData)
            Observable.just(cloudData)
        }
    }

    override fun register(store: IStoreRepository.StoreInput): Observable<PushRegistrationResult> {
        // Only NoDataError triggers the network fallback; any other error from the local read
        // passes through and skips registration entirely.
        return sharedPrefDataSource.getPushRegistrationParams(store)
            .onErrorResumeNext(Function<Throwable, Observable<PushRegistrationParams>> { err ->
                if (err is NoDataError)
                    networkDataSource.getPushRegistrationParams(store).flatMap { cloudData ->
                        sharedPrefDataSource.savePushRegistrationParams(cloudData)
                        Observable.just(cloudData)
                    }
                else
                    Observable.error(err)
            })
            .flatMap { pushRegParams ->
                networkDataSource.registerDevice(pushRegParams).flatMap { registeredDevice ->
                    AppLogger.verbose(TAG, "device registered, id obtained, updating")
                    // The parameters object is changed in place, so the local source sees the new
                    // id; register emits whatever the local source returns, not the network
                    // result.
                    pushRegParams.deviceRegistrationId = registeredDevice.deviceId
                    sharedPrefDataSource.registerDevice(pushRegParams)
                }
            }
    }

    override fun unregister(store: IStoreRepository.StoreInput): Observable<String> {
        return sharedPrefDataSource.getPushRegistrationParams(store)
                .onErrorResumeNext(Function<Throwable, Observable<PushRegistrationParams>> { err -> if (err is NoDataError) Observable.error(Exception("No data available for deregistration")) else Observable.error(err) })
                .flatMap { pushRegParams ->
                    if (pushRegParams.isDeviceRegistered) {
                        networkDataSource
                            .unregisterDevice(pushRegParams, null)
                            .flatMap { sharedPrefDataSource.unregisterDevice(pushRegParams, "200")}
                            .onErrorResumeNext(Function<Throwable, Observable<String>> { err ->
                                var errorString = err::class.simpleName
                                if (err is ClientException)
                                    errorString = "${err.statusCode}"
                                else if (err is ServerException)
                                    errorString = "${err.statusCode}"
                                sharedPrefDataSource.unregisterDevice(pushRegParams, errorString)
                            })
                    } else {
                        AppLogger.debug(TAG, "Device not registered")
                        // This empty string still reaches the trailing doOnNext, so the stored
                        // parameters are removed even though no unregistration happened.
                        Observable.just("")
                    }
                }.doOnNext { sharedPrefDataSource.removePushRegistrationParams(true) }
    }
}
