package com.pelvaro.client.Receiver.repository.storage

import koin.context.KoinTestReset
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.Logger
import com.pelvaro.client.Receiver.repository.parsers.WebSaaSConfigParser
import com.pelvaro.client.Receiver.repository.parsers.WebSaaSParser
import com.pelvaro.client.Receiver.repository.android.AppContextHolder
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URL

/** The web/SaaS policy a store sends is parsed, kept per store in the database, and decides what a web app may do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebSaaSPolicyStorageTest {

    private val signedPolicy = """{"exp":3600,"cfg":{"system":{"secureBrowseAddress":"https://sb.example.test"},
        "policies":[{"id":"p1","name":"Mail","patterns":["mail.example.test","*.mail.example.test"],
        "policy":{"clipboard_v1":"disabled","upload_v1":"enabled"}}]}}"""

    private fun newStorage(): WebSaaSPolicyStorage {
        val database = object : SQLiteOpenHelper(RuntimeEnvironment.getApplication(), null, null, 22) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(WebSaaSPolicyStorage.createTableSql(22))
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return WebSaaSPolicyStorage(database)
    }

    @After
    fun stopKoin() {
        KoinTestReset.stop()
    }

    @Test
    fun aStoresPolicyIsKeptAndDecidesTheWebAppsCapabilities() {
        startKoin { modules(module { single<Logger> { AppLogger } }) }
        val document = WebSaaSConfigParser(signedPolicy).parse()
        assertEquals(3600, document.expiryTime)
        val storage = newStorage()
        assertEquals(1, storage.replacePolicies("Store1", document))

        val read = storage.loadPolicy("Store1", "https://sb.example.test")!!
        assertEquals("Mail", read.policies[0].name)
        assertEquals(listOf("mail.example.test", "*.mail.example.test"), read.policies[0].patterns)
        val app = read.resolveCapabilities("https://www.mail.example.test/inbox")
        assertFalse(app.isClipboardEnabled())
        assertTrue(app.isFileUploadEnabled())
        assertNull(storage.loadPolicy("Store2", "https://sb.example.test"))

        // A new document replaces the store's policies; an empty one clears them.
        storage.replacePolicies("Store1", WebSaaSParser("""{"policies":[],"system":{"secureBrowseAddress":""}}""").parse())
        assertNull(storage.loadPolicy("Store1", "https://sb.example.test"))
    }

    @Test
    fun aPolicyWithoutPatternsOrSecureBrowseAddressIsRefused() {
        assertThrows(JSONException::class.java) {
            WebSaaSParser("""{"policies":[{"id":"p1","policy":{}}],"system":{"secureBrowseAddress":"x"}}""").parse()
        }
        assertThrows(JSONException::class.java) { WebSaaSParser("""{"policies":[],"system":{}}""").parse() }
    }

    @Test
    fun aSavedPolicysAddressIsKeptWithTheStoreForTheNextStart() {
        AppContextHolder.init(RuntimeEnvironment.getApplication())
        KoinTestReset.emptyStoreDatabase()
        val store = StoreFrontStore("https://sf.example.test", URL("https://sf.example.test/Citrix/Store/discovery"), "Store1")
        store.setAggregate(true)
        StoreRepositoryImpl.getInstance().getStoreIndex("sf.example.test", store)

        WebSaaSPolicyRepository.instance.savePolicy("Store1",
            WebSaaSParser("""{"policies":[],"system":{"secureBrowseAddress":"https://sb.example.test"}}""").parse())

        // The next start reads the store from the database; getPolicy looks its policy up by this address.
        val restarted = StoreRepositoryImpl::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val read = restarted.getStoreInput("Store1")!!.store as StoreFrontStore
        assertEquals("https://sb.example.test", read.getCachedUrl("SecureBrowseAddress"))
    }
}
