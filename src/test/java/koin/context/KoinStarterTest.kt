package koin.context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.koin.core.error.KoinAppAlreadyStartedException
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The holder keeps the one application that the starter starts; modules loaded later join it.
 */
class KoinStarterTest {

    @Test
    fun startedApplicationIsHeldAndLaterModulesJoinIt() {
        val started = KoinHolder.getApplication() ?: KoinStarter.startKoin { app ->
            assertSame(app, KoinHolder.getApplication())
            app.modules(module { single(named("greeting")) { "hello" } })
        }
        assertSame(started, KoinHolder.requireApplication())

        KoinStarter.loadModules(listOf(module { single(named("answer")) { 42 } }))
        assertEquals(42, started.koin.get<Int>(named("answer")))

        try {
            KoinStarter.startKoin { }
            throw AssertionError("a second start must be refused")
        } catch (expected: KoinAppAlreadyStartedException) {
        }
        assertSame(started, KoinHolder.getApplication())
    }
}
