package com.pelvaro.client.Receiver.fcm

import koin.context.KoinTestReset
import android.app.Application
import app.store.registration.PushRegistrationParams
import app.store.registration.PushRegistrationResult
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import io.reactivex.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How the repository joins the stored and the network data sources that FCMModules names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushRepositoryTest {
    private val store = IStoreRepository.StoreInput("https://store.example", null)
    private val calls = mutableListOf<String>()

    private fun params(registered: Boolean) = PushRegistrationParams("dev-1", "user1", "https://drs", "https://drs",
        "cust1", "inst1", "guid1", "store1", registered)

    /** A data source that logs what the repository asks of it. */
    private inner class Source(val name: String, val stored: PushRegistrationParams?, val failure: Throwable? = null) : PushRegistrationDataSource {
        override fun getPushRegistrationParams(store: IStoreRepository.StoreInput): Observable<PushRegistrationParams> =
            if (stored != null) Observable.just(stored) else Observable.error(NoDataError())
        override fun savePushRegistrationParams(params: PushRegistrationParams) { calls += "$name save" }
        override fun registerDevice(params: PushRegistrationParams): Observable<PushRegistrationResult> {
            calls += "$name register ${params.deviceRegistrationId}"
            return Observable.just(PushRegistrationResult(if (name == "network") "reg-9" else params.deviceRegistrationId!!))
        }
        override fun unregisterDevice(params: PushRegistrationParams, errorCode: String?): Observable<String> {
            calls += "$name unregister $errorCode"
            return if (failure != null) Observable.error(failure) else Observable.just("")
        }
        override fun removePushRegistrationParams(clearCache: Boolean) { calls += "$name remove $clearCache" }
    }

    private fun sources(stored: Source, network: Source) = startKoin {
        modules(listOf(module {
            single<Logger> { AppLogger }
            factory<PushRegistrationDataSource>(named(deviceRegistrationSharedPrefDataSource)) { stored }
            factory<PushRegistrationDataSource>(named(deviceRegistrationNetworkDataSource)) { network }
        }))
    }

    @After
    fun stop() = KoinTestReset.stop()

    @Test
    fun registrationWithNothingStoredFetchesCachesAndStoresTheNewId() {
        sources(Source("stored", null), Source("network", params(false)))

        val result = PushRepository().register(store).blockingFirst()

        assertEquals("reg-9", result.deviceId)
        assertEquals(listOf("stored save", "network register dev-1", "stored register reg-9"), calls)
    }

    @Test
    fun refusedDeregistrationRecordsTheStatusAndStillClearsTheParams() {
        sources(Source("stored", params(true)), Source("network", null, ClientException(404, emptyMap(), "gone")))

        PushRepository().unregister(store).blockingFirst()

        assertEquals(listOf("network unregister null", "stored unregister 404", "stored remove true"), calls)
    }
}
