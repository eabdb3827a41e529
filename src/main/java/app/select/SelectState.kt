/*
 * Only the first of complete or fail to flip selected wins, and the winner cancels any scheduled
 * timeouts. The winning result goes through deliver, which races awaitResult on the result field.
 * If deliver gets there first, awaitResult returns the value or throws it directly; if awaitResult
 * gets there first, the caller suspends and deliver resumes it. All timeouts share one daemon
 * scheduler thread.
 */
package app.select

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.startCoroutine

/**
 * 一次 select 的状态：只有第一个完成的分支被选中，其结果交给挂起的调用方
 */
class SelectState<R>(private val uCont: Continuation<R>) {
    private val selected = AtomicBoolean(false)
    private val result = AtomicReference<Any?>(UNDECIDED)
    private val timeouts = mutableListOf<Future<*>>()

    fun isCompleted(): Boolean = selected.get()

    /**
     * 选中 [block] 所在的分支并运行它；已有分支被选中时返回 false
     */
    fun complete(block: suspend () -> R): Boolean {
        // A losing branch returns false and its block never runs.
        if (!selected.compareAndSet(false, true)) return false
        cancelTimeouts()
        // block starts as a new coroutine in the caller's context, and its success or failure is
        // passed to deliver.
        block.startCoroutine(Continuation(uCont.context) { deliver(it) })
        return true
    }

    fun fail(e: Throwable) {
        if (selected.compareAndSet(false, true)) {
            cancelTimeouts()
            deliver(kotlin.Result.failure(e))
        }
    }

    fun addTimeout(timeMillis: Long, block: suspend () -> R) {
        // A zero or negative time completes at once, on the calling thread.
        if (timeMillis <= 0) {
            complete(block)
            return
        }
        // This takes the same lock as cancelTimeouts, so a timeout is either not scheduled after a
        // win or is scheduled first and then cancelled there.
        synchronized(timeouts) {
            if (!isCompleted()) timeouts.add(TIMER.schedule({ complete(block) }, timeMillis, TimeUnit.MILLISECONDS))
        }
    }

    /**
     * 已有结果时返回结果（失败时抛出），否则返回 COROUTINE_SUSPENDED，结果到达时恢复调用方
     */
    @Suppress("UNCHECKED_CAST")
    fun awaitResult(): R? {
        // Nothing delivered yet: SUSPENDED tells deliver that the caller has suspended and must be
        // resumed instead of having the value stored.
        if (result.compareAndSet(UNDECIDED, SUSPENDED)) return COROUTINE_SUSPENDED as R?
        return (result.get() as kotlin.Result<R>).getOrThrow()
    }

    private fun deliver(value: kotlin.Result<R>) {
        // The CAS fails only after awaitResult stored SUSPENDED; the caller is then resumed
        // through its interceptor. Otherwise the value stays in result for awaitResult.
        if (!result.compareAndSet(UNDECIDED, value)) uCont.intercepted().resumeWith(value)
    }

    private fun cancelTimeouts() {
        synchronized(timeouts) {
            // cancel(false) does not interrupt a timeout whose complete is already running; that
            // call then loses the CAS in complete.
            timeouts.forEach { it.cancel(false) }
            timeouts.clear()
        }
    }

    private companion object {
        val UNDECIDED = Any()
        val SUSPENDED = Any()
        val TIMER = Executors.newSingleThreadScheduledExecutor { Thread(it, "select-timeout").apply { isDaemon = true } }
    }
}
