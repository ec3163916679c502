package koin.context

import com.pelvaro.client.Receiver.repository.storage.StoreDatabaseHelper
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import app.session.SessionManagerClient
import app.session.SessionSlot
import com.pelvaro.client.Receiver.usecases.ThreadHandlerExecutor
import com.pelvaro.client.Receiver.usecases.UseCaseHandler
import java.util.concurrent.ThreadPoolExecutor
import com.pelvaro.hdx.client.CoverageTracker
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowLooper

/**
 * Stops Koin and forgets the holder's application, so that the next test's app start begins a
 * fresh Koin (a device starts each process with neither).
 */
object KoinTestReset {
    @JvmStatic
    fun stop() {
        GlobalContext.stop()
        KoinHolder::class.java.getDeclaredField("application").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Empties the store database and the store repository's cache. Both are process-wide
     * singletons that keep what an earlier test saved, so a test that needs a fresh install's
     * stores starts with this. The use cases that earlier tests started (a store saved or read
     * after its screen was gone) end first, and the cache is dropped after the rows, so that
     * neither brings the old stores back.
     */
    @JvmStatic
    fun emptyStoreDatabase() {
        for (i in 0 until 3000) { if (!useCasesRunning()) break; Thread.sleep(20) }
        val db = StoreDatabaseHelper.getInstance().writableDatabase
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null).use { tables ->
            while (tables.moveToNext()) db.delete(tables.getString(0), null, null)
        }
        StoreRepositoryImpl::class.java.getDeclaredField("mCachedWrappers").apply { isAccessible = true }.set(StoreRepositoryImpl.getInstance(), null)
    }

    /** Whether use cases that the app started on its shared pool still run or wait to. */
    @JvmStatic
    fun useCasesRunning(): Boolean {
        val executor = UseCaseHandler::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(UseCaseHandler.getInstance())
        val pool = ThreadHandlerExecutor::class.java.getDeclaredField("threadPool").apply { isAccessible = true }.get(executor) as ThreadPoolExecutor
        return pool.activeCount != 0 || !pool.queue.isEmpty()
    }

    /**
     * Closes the sessions that earlier tests' runs left in the session manager (reconnecting to
     * their stopped hosts) and forgets their transports: each test is a new app run, whose session
     * process holds no session yet, while this test process stays. Their teardown (on threads of
     * their own) ends here, while this test's app stands: a test ends its sessions so before its
     * host stops, whose end of a session posts an error alert that reached the next test's start.
     */
    @JvmStatic
    fun endEarlierSessions() {
        if (SessionManagerClient.isCreated()) {
            val slots = SessionManagerClient::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(SessionManagerClient.getInstance()) as Map<*, *>?
            val open = slots.orEmpty().values.mapNotNull { (it as SessionSlot).connection }
            SessionManagerClient.getInstance().closeAllSessions()
            for (i in 0 until 2400) { if (open.none { it.hasStack() }) break; Thread.sleep(25); ShadowLooper.idleMainLooper() }
        }
        (CoverageTracker::class.java.getDeclaredField("m_CoverageUserList").apply { isAccessible = true }.get(null) as java.util.Vector<*>).clear()
    }
}
