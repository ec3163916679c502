/*
 * Queries the sign-on content provider through the app's own resolver, as a sibling app would. The
 * login-state query returns a row whose first column reads 0 here. The token query and insert
 * return null because the test's caller has no known signature. The injection context is reset
 * after each test.
 */
package com.pelvaro.client.Receiver.workspaceSSO

import koin.context.KoinTestReset
import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the sign-on provider tells a sibling app, and what it keeps from one it can't trust. */
@RunWith(RobolectricTestRunner::class)
class SSOLibDataProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * The last path segment names the operation, and the authority is the provider's class name.
     */
    private fun uri(path: String) = Uri.parse("content://com.pelvaro.client.Receiver.workspaceSSO.SSOLibDataProvider/$path")

    @After
    fun stop() = KoinTestReset.stop()

    @Test
    fun answersTheLoginStateToASiblingApp() {
        resolver.query(uri("getLoginState"), null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }

    @Test
    fun refusesTokensToACallerWithoutAKnownSignature() {
        assertNull(resolver.query(uri("getAthenaPrimaryToken"), null, null, null, null))
        // The insert carries a key1 value but still returns null for the unrecognised caller.
        assertNull(resolver.insert(uri("setAthenaPrimaryToken"), ContentValues().apply { put("key1", "{}") }))
    }
}
