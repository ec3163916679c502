package koin.context

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The app starts Koin once through KoinStarter (the presenter modules) and loads every later
 * module into the global context: both containers must be the same application.
 */
class KoinStarterTest {

    @After
    fun stopKoin() {
        KoinTestReset.stop()
    }

    @Test
    fun startedApplicationIsHolderAndGlobalContext() {
        val app = KoinStarter.startKoin { it.modules(listOf(module { single(named("first")) { "presenters" } })) }
        loadKoinModules(module { single(named("later")) { "storage" } })

        assertSame(app, KoinHolder.requireApplication())
        assertSame(app, GlobalContext.get())
        assertEquals("storage", KoinHolder.requireApplication().koin.get<String>(named("later")))
        assertEquals("presenters", GlobalContext.get().koin.get<String>(named("first")))
    }
}
