/*
 * Defines the three clause kinds and the select entry point. select builds a SelectImpl from the
 * suspended caller and lets the builder register clauses on it. It then returns whatever
 * awaitSelect gives back: either a value directly or the suspension marker, in which case the
 * caller resumes later with the winning block's result.
 */
package app.select

import app.text.BuilderMarker
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * 注册 select 的各个分支，第一个完成的分支的代码块结果即为 select 的结果
 */
@BuilderMarker
interface SelectBuilder<R> {
    fun registerClause(clause: SelectClause, block: suspend () -> R)

    fun <Q> registerChannelClause(clause: SelectChannelClause<Q>, block: suspend (Q) -> R)

    fun <P, Q> registerParamClause(clause: SelectParamClause<P, Q>, arg: P, block: suspend (Q) -> R)

    /**
     * Registers a branch that runs block once timeMillis has passed.
     */
    fun registerTimeout(timeMillis: Long, block: suspend () -> R)
}

/**
 * 无参数的分支：就绪时调用 state.complete(block)
 */
interface SelectClause {
    fun <R> register(state: SelectState<R>, block: suspend () -> R)
}

/**
 * 带值的分支：得到值 q 时调用 state.complete { block(q) }
 */
interface SelectChannelClause<Q> {
    fun <R> register(state: SelectState<R>, block: suspend (Q) -> R)
}

/**
 * 带参数和值的分支
 */
interface SelectParamClause<P, Q> {
    fun <R> register(state: SelectState<R>, arg: P, block: suspend (Q) -> R)
}

/**
 * 挂起直到第一个分支（或超时）完成，返回该分支代码块的结果
 */
suspend inline fun <R> select(crossinline builder: SelectBuilder<R>.() -> Unit): R =
    suspendCoroutineUninterceptedOrReturn { uCont ->
        val scope = SelectImpl(uCont)
        // A throwing builder does not skip awaitSelect; the exception is first handed to the
        // scope's resumeWithException.
        try {
            builder(scope)
        } catch (e: Throwable) {
            scope.resumeWithException(e)
        }
        scope.awaitSelect()
    }
