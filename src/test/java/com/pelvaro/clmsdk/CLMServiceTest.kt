package com.pelvaro.clmsdk

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Messenger
import com.pelvaro.client.Receiver.shield.launch.LeaseLaunchErrorType
import com.pelvaro.shield.crypto.CtxShieldCrypto
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A launch request to the lease library's service resolves the resource's lease stored by the sync. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CLMServiceTest {

    private val replies = LinkedBlockingQueue<Pair<Int, Bundle>>()
    private lateinit var syncFolder: File

    @Before
    fun setUp() {
        syncFolder = File(RuntimeEnvironment.getApplication().filesDir, "ConnectionLeases/store1")
        File(syncFolder, "leases").mkdirs()
    }

    private fun storeLease(expirationDate: String) {
        File(syncFolder, "leases/res1.json").writeText(
            """{"document":{"expirationDate":"$expirationDate","icaFile":"[ApplicationServers]\nNotepad=",
              "connection":{"launchType":"Direct","connectionType":"Direct","resolutionType":"Lease"}},"signatures":[]}"""
        )
    }

    /** Sends ENQUEUE_REQUEST as CLMClient does and returns the service's first reply. */
    private fun launch(telemetry: String? = null): Pair<Int, Bundle> {
        val service = Robolectric.setupService(CLMService::class.java)
        val messenger = Messenger(service.onBind(Intent()))
        val replyThread = HandlerThread("replies").apply { start() }
        val request = Message.obtain(null, CLMService.MessageCodes.ENQUEUE_REQUEST.code)
        request.data = Bundle().apply {
            putString(CLMService.KEYS.CL_TRANSACTIONID.key, "tx1")
            putString(CLMService.KEYS.CL_SYNC_FOLDER.key, syncFolder.absolutePath)
            putString(CLMService.KEYS.CL_DEVICEID.key, "device1")
            putString(CLMService.KEYS.CL_RESOURCEKEY.key, "res1")
            putString(CLMService.KEYS.CL_LAUNCHPREF.key, "LeaseOnly")
            telemetry?.let { putString(CLMService.KEYS.CL_TELEMETRY.key, it) }
        }
        request.replyTo = Messenger(object : Handler(replyThread.looper) {
            override fun handleMessage(msg: Message) {
                replies.add(msg.what to Bundle(msg.data))
            }
        })
        messenger.send(request)
        return replies.poll(60, TimeUnit.SECONDS)!!
    }

    @Test
    fun aStoredLeaseGivesItsLaunchFileAndTheEndpointKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=device1")
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        CtxShieldCrypto.androidKeyStore = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("CwaShieldKeyPair", JcaX509CertificateConverter().getCertificate(holder))
        }
        storeLease("2999-01-01T00:00:00Z")

        val (what, data) = launch()

        assertEquals(CLMService.MessageCodes.CL_LAUNCH_SUCCESS.code, what)
        assertEquals("tx1", data.getString(CLMService.KEYS.CL_TRANSACTIONID.key))
        assertEquals("[ApplicationServers]\nNotepad=", data.getString(CLMService.KEYS.CL_ICA_FILE_CONTENTS.key))
        assertEquals("Direct", data.getString(CLMService.KEYS.CL_LAUNCH_TYPE.key))
        assertEquals(true, data.getString(CLMService.KEYS.CL_ENDPOINT_PUB_KEY_CONTENTS.key)!!.contains("\"kid\":\"device1\""))
    }

    @Test
    fun aMissingOrExpiredLeaseFailsWithItsLeaseError() {
        var (what, data) = launch()
        assertEquals(CLMService.MessageCodes.CL_LAUNCH_FAIL.code, what)
        assertEquals(LeaseLaunchErrorType.CLIENT_ERROR_NO_LEASEFILE_PRESENT.code, data.getInt(CLMService.KEYS.CL_ERROR_CODE.key))

        storeLease("2000-01-01T00:00:00Z")
        data = launch().second
        assertEquals(LeaseLaunchErrorType.CLIENT_ERROR_CONNECTIONLEASE_EXPIRED.code, data.getInt(CLMService.KEYS.CL_ERROR_CODE.key))
    }

    @Test
    fun aTelemetryLaunchReportsItsEventsAndNoLaunch() {
        val (what, data) = launch(telemetry = "{}")
        assertEquals(CLMService.MessageCodes.CL_LAUNCH_GA_EVENT.code, what)
        assertEquals("failed", data.getString(CLMService.KEYS.CL_EVENT_LABEL.key))
        assertEquals(CLMService.MessageCodes.CL_LAUNCH_CAS_EVENT.code, replies.poll(60, TimeUnit.SECONDS)!!.first)
        assertEquals(CLMService.MessageCodes.CL_LAUNCH_FAIL.code, replies.poll(60, TimeUnit.SECONDS)!!.first)
    }
}
