package com.pelvaro.client.Receiver.mdm

import koin.context.KoinTestReset
import androidx.work.ListenableWorker
import com.pelvaro.client.Receiver.util.SecurePrefs
import com.pelvaro.mdm.api.MdmSdkFactory
import com.pelvaro.mdm.api.contracts.HttpMethod
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import mdmsdk.MdmHttpClient
import mdmsdk.MdmHttpRequest
import mdmsdk.MdmHttpResponse
import mdmsdk.MdmSdkLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/** The enrolment-profile sync asks a management server (a loopback peer here) and caches its answer. */
@RunWith(RobolectricTestRunner::class)
class EnrolmentProfileSyncTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Plain HTTP in place of the store-authenticated executor. */
    private val http = object : MdmHttpClient {
        override suspend fun execute(method: HttpMethod, request: MdmHttpRequest, allowUi: Boolean): MdmHttpResponse {
            val c = request.url.openConnection() as HttpURLConnection
            c.requestMethod = method.name
            val ok = c.responseCode < 300
            val body = (if (ok) c.inputStream else c.errorStream).readBytes()
            return MdmHttpResponse(c.responseCode, c.responseMessage, mapOf(), body, if (ok) null else Exception("${c.responseCode}"))
        }
    }

    private val log = object : MdmSdkLogger {
        override fun d(tag: String, msg: String, tr: Throwable?) = 0
        override fun i(tag: String, msg: String, tr: Throwable?) = 0
        override fun w(tag: String, msg: String, tr: Throwable?) = 0
        override fun e(tag: String, msg: String, tr: Throwable?) = 0
    }

    private fun serve(code: Int, json: String) {
        server.createContext("/mdm/enrollmentProfile") { ex ->
            val bytes = json.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun sync(): ListenableWorker.Result = runBlocking {
        val url = URL("http://127.0.0.1:${server.address.port}/mdm")
        EnrolmentProfileSyncWorker.makeApiCall(MdmSdkFactory().createMdmSdk(RuntimeEnvironment.getApplication(), url, http, log))
    }

    @After
    fun stop() {
        server.stop(0)
        KoinTestReset.stop()
    }

    @Test
    fun cachesTheProfileTheServerAnswers() {
        serve(200, """{"androidEnrollmentType":{"enforceWorkspaceApp":true,"managementType":["WORK_PROFILE"]}}""")
        assertEquals(ListenableWorker.Result.success(), sync())
        assertTrue(SecurePrefs.getInstance().getBoolean("enrolmentProfileStatus", false))
        assertTrue(SecurePrefs.getInstance().getBoolean("isWorkProfileAllowed", false))
    }

    @Test
    fun aServerErrorFailsAndCachesNothing() {
        serve(500, "{}")
        assertEquals(ListenableWorker.Result.failure(), sync())
        assertFalse(SecurePrefs.getInstance().contains("enrolmentProfileStatus"))
    }
}
