/*
 * Tests a select builder in which the first clause to complete its SelectState gives the result,
 * with a timeout clause as the fallback; a registration that throws fails the select, and
 * whileSelect repeats until a block returns false. Later completes from a background thread after
 * a delay, and Never registers without ever completing.
 */
package helpers

import app.flow.UnreachableKt
import app.select.SelectChannelClause
import app.select.SelectClause
import app.select.SelectState
import app.select.select
import app.select.whileSelect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.concurrent.thread

class SelectTest {
    /** A clause of the test's own: its value arrives from another thread after [delayMs]. */
    private class Later(private val value: String, private val delayMs: Long) : SelectChannelClause<String> {
        override fun <R> register(state: SelectState<R>, block: suspend (String) -> R) {
            // Completes from a separate thread after sleeping, so the clause races the timeout in
            // real time.
            thread { Thread.sleep(delayMs); state.complete { block(value) } }
        }
    }

    private object Never : SelectClause {
        override fun <R> register(state: SelectState<R>, block: suspend () -> R) {}
    }

    @Test
    fun firstClauseToCompleteGivesTheResult() = runBlocking {
        val fast = select<String> {
            registerChannelClause(Later("tag", 20)) { "read $it" }
            registerClause(Never) { "never" }
            registerTimeout(2000) { "timeout" }
        }
        assertEquals("read tag", fast)
        val slow = select<String> {
            registerChannelClause(Later("tag", 2000)) { "read $it" }
            // The 50 ms timeout finishes well before the 2000 ms clause.
            registerTimeout(50) { "timeout" }
        }
        assertEquals("timeout", slow)
    }

    @Test
    fun failingRegistrationFailsTheSelect() {
        val broken = object : SelectClause {
            override fun <R> register(state: SelectState<R>, block: suspend () -> R) = throw IllegalStateException("port closed")
        }
        val e = assertThrows(IllegalStateException::class.java) {
            // The registration throws before the timeout can fire, so select rethrows that same
            // exception.
            runBlocking { select<Int> { registerClause(broken) { 1 }; registerTimeout(1000) { 2 } } }
        }
        assertEquals("port closed", e.message)
    }

    @Test
    fun whileSelectRepeatsUntilABlockGivesFalse() = runBlocking {
        var rounds = 0
        // The block returns true, true, then false, so exactly three rounds run.
        whileSelect { registerChannelClause(Later("x", 5)) { ++rounds < 3 } }
        assertEquals(3, rounds)
    }

    @Test
    fun unreachableThrows() {
        assertThrows(IllegalStateException::class.java) { UnreachableKt.unreachable() }
    }
}
