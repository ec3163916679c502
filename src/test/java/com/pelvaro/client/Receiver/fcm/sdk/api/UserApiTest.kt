package com.pelvaro.client.Receiver.fcm.sdk.api

import com.pelvaro.client.Receiver.fcm.model.Device
import com.pelvaro.client.Receiver.fcm.model.DeviceApplication
import com.pelvaro.client.Receiver.fcm.model.DeviceOs
import com.pelvaro.client.Receiver.fcm.sdk.infrastructure.ClientException
import app.auth.CachedOkHttpClientProvider
import com.sun.net.httpserver.HttpServer
import koin.context.KoinTestReset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/**
 * The push registration client, as the started app's Koin hands it out, against a registration
 * service written here, on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class UserApiTest : KoinComponent {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = mutableListOf<String>()

    private fun answer(status: Int, body: String) {
        server.createContext("/drs") { exchange ->
            received += exchange.requestMethod + " " + exchange.requestURI.path
            received += exchange.requestHeaders.getFirst("Citrix-CustomerId")
            received += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    // The store's client speaks TLS only; here its cached client for store1 is the app's own
    // builder opened to plain HTTP, so that the loopback service needs no certificate.
    private fun api(): UserApi {
        @Suppress("UNCHECKED_CAST")
        val clients = CachedOkHttpClientProvider::class.java.getDeclaredField("okHttpClientMap")
            .apply { isAccessible = true }.get(CachedOkHttpClientProvider) as MutableMap<String, OkHttpClient>
        clients["store1"] = CachedOkHttpClientProvider.createBuilder().connectionSpecs(listOf(ConnectionSpec.CLEARTEXT)).build()
        return getKoin().get { parametersOf("http://127.0.0.1:${server.address.port}/drs", "store1") }
    }

    private val device = Device(null, "Android", "mobile", Device.DeliveryType.pns,
        DeviceApplication("com.example.app", "App", "23.3.7"), DeviceOs(DeviceOs.Type.android, "35"),
        Device.Type.mobile, mapOf("language" to "en-US"), "push-token")

    @After
    fun stop() {
        server.stop(0)
        KoinTestReset.stop()
    }

    @Test
    fun registersTheDeviceAndReadsItsId() {
        answer(201, """{"id":"reg-7"}""")

        val response = api().devicesPost("cust1", "guid1", "user1", device)

        assertEquals("reg-7", response?.id)
        assertEquals("POST /drs/devices", received[0])
        assertEquals("cust1", received[1])
        assertTrue(received[2], received[2].contains("\"token\":\"push-token\"") && received[2].contains("\"deliveryType\":\"pns\""))
    }

    @Test
    fun clientErrorIsThrownWithItsStatusAndBody() {
        answer(403, "not allowed")
        try {
            api().devicesIdRegistrationsApplicationIdentifierDelete("cust1", "guid1", "user1", "com.example.app", "reg-7")
            fail("expected ClientException")
        } catch (e: ClientException) {
            assertEquals(403, e.statusCode)
            assertEquals("not allowed", e.message)
            assertEquals("DELETE /drs/devices/reg-7/registrations/com.example.app", received[0])
        }
    }
}
