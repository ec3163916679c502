/*
 * Collects push-registration parameters for a store and registers or unregisters the device over
 * the network, with each step exposed as an RxJava Observable. getPushRegistrationParams combines
 * three sources with zip: the session host and app version from account records, the endpoint
 * document fetched through the auth manager, and the user id. registerDevice first waits for the
 * Firebase messaging token and then posts a Device description to the registration endpoint held
 * in the params, while unregisterDevice sends a delete for the same registration. Dependencies
 * come from Koin, either injected lazily as fields or resolved with getKoin() on each call. Saving
 * or removing params is rejected here because this source only talks to the network.
 */
package com.pelvaro.client.Receiver.fcm

import android.content.Context
import android.os.Build
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.functions.BiFunction
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.exceptions.AMException
import com.pelvaro.client.Receiver.exceptions.ParserException
import com.pelvaro.client.Receiver.fcm.common.AccountRecordsHelper
import com.pelvaro.client.Receiver.fcm.model.Device
import com.pelvaro.client.Receiver.fcm.model.DeviceApplication
import com.pelvaro.client.Receiver.fcm.model.DeviceOs
import com.pelvaro.client.Receiver.fcm.sdk.api.UserApi
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ApiClient
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.authMan.AuthManService
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument
import com.pelvaro.client.Receiver.util.HttpUtil
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.google.firebase.messaging.FirebaseMessaging
import app.featureflag.FeatureFlags
import app.cookie.HttpGetRequest
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.xmlpull.v1.XmlPullParserException
import app.store.registration.PushRegistrationParams
import app.store.registration.PushRegistrationResult
import java.io.InputStream
import java.net.URI

/**
 * Class to handle device registration and unregistration
 */
class PushDataSourceNetwork : PushRegistrationDataSource, KoinComponent {

    /**
     * Used as the log tag for every AppLogger call in this class.
     */
    private val TAG = "PushDataSourceNetwork"

    /**
     * getDeviceToken uses this single injected scheduler for both subscribeOn and observeOn.
     */
    private val subscribeScheduler: Scheduler by inject(named("defaultIOScheduler"))
    private val featureFlagManager: FeatureFlags by inject()
    private val authManager: AuthManService by inject()
    private val storeRepository: IStoreRepository by inject()
    private val userDetailsService: UserDetailsService by inject(named("userDetailService"))
    /**
     * The same id is sent as the application identifier when registering and again as the path
     * identifier when unregistering, so both calls refer to the same registration.
     */
    private val appId: String by inject(named("applicationId"))
    /**
     * Its token task supplies the push token that registerDevice attaches to the Device.
     */
    private val firebaseInstanceID: FirebaseMessaging by inject(named("firebaseInstance"))

    /**
     * Download account records file
     *
     * @param storeWrapper
     * @return Asynchronous response with pair of session host and app version
     */
    internal fun downloadAccountRecordsDoc(storeWrapper: IStoreRepository.StoreInput): Observable<Pair<String, String>> {

        val store = storeWrapper.store

        // When the flag is enabled for this store's title and the store is already a
        // StoreFrontStore, the pair is read straight from the store without any fetch. In every
        // other case it comes from AccountRecordsHelper.
        val shouldUseAuthDomainURL =
            featureFlagManager.isFeatureEnabled(com.pelvaro.Receiver.droid.ADDVALUEPART.R.string.rfandroid_5509_authdomain_change_cloud,store.title)
        if (shouldUseAuthDomainURL && store is StoreFrontStore) {
            val citrixStoreFront = store
            return Observable.just(
                Pair(
                    citrixStoreFront.sessionHost,
                    citrixStoreFront.appVersion
                )
            )
        } else {

            // create defers the fetch until subscription, so calling this method by itself does no
            // I/O. On success it emits exactly one pair and then completes.
            return Observable.create<Pair<String, String>> {
                try {
                    val citrixStoreFront = AccountRecordsHelper.fetchAccountStore(storeWrapper)
                    if (citrixStoreFront != null) {
                        it.onNext(
                            Pair(
                                citrixStoreFront.sessionHost,
                                citrixStoreFront.appVersion
                            )
                        )
                        it.onComplete()
                    } else {
                        AppLogger.error(
                            TAG,
                            "expected store in accounts but StoreFront is null"
                        )
                        // A null store becomes an error instead of an empty completion, so the zip
                        // in getPushRegistrationParams fails rather than completing without a
                        // value.
                        it.onError(Exception("expected store in accounts but StoreFront is null"))
                    }
                } catch (exception: Exception) {
                    // A missing message is logged as the exception's text, and the error is then
                    // passed to the emitter.
                    AppLogger.error(TAG, exception.message ?: exception.toString())
                    it.onError(exception)
                }
            }

        }

    }

    /**
     * Download Registration Doc
     *
     * @param store
     * @return Asynchronous response with Document
     */
    internal fun downloadDeviceRegistrationDoc(store: IStoreRepository.StoreInput):
            Observable<EndPointDocument> {
        return Observable.create<EndPointDocument> {
            var stream: InputStream? = null
            // providerId serves as the registration document URL. When it is null, an empty
            // EndPointDocument is emitted in place of an error, so the params zip can still
            // produce a result.
            val deviceRegistrationURL = store.store.providerId

            if (deviceRegistrationURL != null) {
                val uri: URI
                // A malformed URL makes this constructor throw inside the create callback, and
                // RxJava delivers that throw to the subscriber as an error.
                uri = URI(deviceRegistrationURL)
                val storeId = store.store.title

                // The auth manager receives the store title as storeId and has UI turned off for
                // this request.
                val requestParams = AMParams.AMLoginOptions()
                requestParams.storeId = storeId
                requestParams.allowUi = false

                val httpRequest = HttpGetRequest(uri)
                // The common GET headers are set first, and then the Accept header for endpoint
                // content.
                HttpUtil.setCommonGetHeaders(httpRequest)
                HttpUtil.setAcceptHeader(
                    httpRequest,
                    HttpUtil.AcceptHeaderType.ACCEPT_ENDPOINT_CONTENT_TYPE
                )

                try {
                    // The stream is kept in the outer variable so the finally block can close it
                    // even if parsing throws afterwards.
                    stream = authManager.fetchStreamFromRequest(requestParams, httpRequest)
                    val endPointDocumentParser: DocumentParser<EndPointDocument> =
                        DependencyFactory.createEndpointDocumentParser()
                    // parse fills the parser's state and generate builds the document from it, so
                    // the two calls must run in this order.
                    endPointDocumentParser.parse(stream)

                    it.onNext(endPointDocumentParser.generate())
                    it.onComplete()

                } catch (exception: AMException) {
                    it.onError(exception)
                } catch (exception: XmlPullParserException) {
                    it.onError(exception)
                } catch (exception: ParserException) {
                    it.onError(exception)
                } finally {
                    // The null check covers a failure inside fetchStreamFromRequest, where no
                    // stream was ever assigned.
                    if (stream != null) {
                        AuthManUtils.closeQuietly(stream)
                    }
                }
            } else {
                it.onNext(EndPointDocument())
                it.onComplete()
            }
        }
    }

    override fun getPushRegistrationParams(store: IStoreRepository.StoreInput):
            Observable<PushRegistrationParams> {
        AppLogger.verbose(TAG, "Getting push registration params")
        // The inner zip waits for one value from each download and passes both to
        // PushRegistrationParamsBuilder. The outer zip then hands that result and the user id to
        // PushRegistrationParamsUserIdSetter. An error from any of the three sources ends the
        // whole stream with that error.
        return Observable.zip(
            Observable.zip(
                downloadAccountRecordsDoc(store),
                downloadDeviceRegistrationDoc(store),
                BiFunction(PushRegistrationParamsBuilder(store))
            ),
            getUserId(store),
            BiFunction(PushRegistrationParamsUserIdSetter)
        )
    }

    /**
     * Get User account details from the store. This would fetch userId and account name and store in
     * {@link Store}
     *
     * @param storeWrapper
     * @return Asynchronous response with string UserID
     */
    fun getUserId(storeWrapper: IStoreRepository.StoreInput): Observable<String> {
        val store = storeWrapper.store

        // A user id can only be resolved for a StoreFrontStore. Any other store type gets
        // NoDataError.
        if (store is StoreFrontStore) {
            val citrixStoreFront = store
            // A userLogin that is already stored is returned at once, and no network call is made.
            return if (citrixStoreFront.userLogin != null) {
                AppLogger.verbose(TAG, "UserId found from dB")
                Observable.just(citrixStoreFront.userLogin!!)
            } else {
                AppLogger.debug(
                    TAG,
                    "UserId not found. Getting userId"
                )
                // The fetched details are written back onto the store as userLogin and account
                // name, and getStoreStatusCode is then called with the user input, all before the
                // id is emitted. Because userLogin is now set, a later call on the same store
                // object takes the cached branch above.
                userDetailsService.observeUserDetails(citrixStoreFront).flatMap {
                    store.userLogin = it.userId
                    store.setAccountName(it.userName)
                    storeRepository.getStoreStatusCode(storeWrapper.userInput, store)
                    return@flatMap Observable.just(it.userId)
                }
            }
        } else {
            AppLogger.error(
                TAG,
                "Error while getting UserId, Store is not CitrixStoreFront"
            )
            return Observable.error(NoDataError())
        }
    }

    override fun savePushRegistrationParams(params: PushRegistrationParams) {
        // This source cannot persist params, so any call throws immediately.
        throw UnsupportedOperationException("save push not possible over network")
    }

    override fun removePushRegistrationParams(isAppUpgraded: Boolean) {
        // Removal is also unsupported here, and the call throws whatever the value of
        // isAppUpgraded.
        throw UnsupportedOperationException("removePushRegistrationParams is not supported over network")
    }

    override fun registerDevice(params: PushRegistrationParams): Observable<PushRegistrationResult> {

        AppLogger.verbose(TAG, "Registering device")

        // flatMap means the registration request is built only after the Firebase token arrives. A
        // failed token request skips registration and passes its error on.
        return getDeviceToken().flatMap { deviceToken ->
            Observable.create<PushRegistrationResult> {
                try {

                    // UserApi is resolved per call with the registration endpoint and store id. A
                    // null among the required params makes !! throw inside the try, and the catch
                    // turns that into an error.
                    val userApi = getKoin().get<UserApi> {
                        parametersOf(
                            params.deviceRegistrationEndpoint!!,
                            params.storeId!!
                        )
                    }
                    // The Device carries the registration id, the app id, the app label from
                    // resources, the Android SDK level as the OS version, the ApiClient locale
                    // under the "language" property, and the Firebase token.
                    val registrationResponse = userApi.devicesPost(
                        params.customerId!!,
                        params.storeGuid!!,
                        params.userId,
                        Device(
                            id = params.deviceRegistrationId,
                            name = "Android",
                            formFactor = "mobile",
                            deliveryType = Device.DeliveryType.pns,
                            application = DeviceApplication(
                                appId,
                                getKoin().get<Context>().getString(R.string.app_name),
                                "23.3.7"
                            ),
                            os = DeviceOs(
                                DeviceOs.Type.android,
                                Integer.toString(Build.VERSION.SDK_INT)
                            ),
                            type = Device.Type.mobile,
                            properties = mapOf(
                                "language" to ApiClient.getLocale()
                            ),
                            token = deviceToken
                        )
                    )

                    // A null response or a null id gives a result whose id is an empty string, not
                    // an error.
                    val pushRegistrationResult = PushRegistrationResult(registrationResponse?.id ?: "")

                    it.onNext(pushRegistrationResult)
                    it.onComplete()

                } catch (exception: Exception) {
                    it.onError(exception)
                }
            }
        }

    }

    override fun unregisterDevice(
        params: PushRegistrationParams,
        status: String?
    ): Observable<String> {
        AppLogger.verbose(TAG, "Unregistering device")

        return Observable.create<String> {
            try {

                AppLogger.info(TAG, "trying unregister.")

                val userApi = getKoin().get<UserApi> {
                    parametersOf(
                        params.deviceDeRegistrationEndpoint!!,
                        params.storeId!!
                    )
                }

                // The delete is addressed by customer id, store GUID, user id, app id and device
                // registration id. It uses the deregistration endpoint, not the registration one.
                userApi.devicesIdRegistrationsApplicationIdentifierDelete(
                    params.customerId!!,
                    params.storeGuid!!,
                    params.userId,
                    appId,
                    params.deviceRegistrationId!!
                )

                AppLogger.info(TAG, "unregister successful.")

                // Success is signalled by a single empty string followed by completion.
                it.onNext("")
                it.onComplete()

            } catch (exception: Exception) {
                it.onError(exception)
            }
        }
    }

    /**
     * Get Token from Firebase client
     *
     * @return Token
     */
    internal fun getDeviceToken(): Observable<String> =
        Observable.create<String> {
            // The listener runs when the token task finishes. A failed task becomes an error, and
            // a successful one emits the token's string form and then completes.
            firebaseInstanceID.token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    AppLogger.error(TAG, "getInstanceId failed")
                    it.onError(Exception("getInstanceId failed"))
                    return@addOnCompleteListener
                }
                AppLogger.info(TAG, "fetched successfully.")
                it.onNext(task.result?.toString()!!)
                it.onComplete()
            }
        }.subscribeOn(subscribeScheduler).observeOn(subscribeScheduler)
}
