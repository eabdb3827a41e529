/*
 * Collects select clauses as deferred registration tasks and runs them only when awaitSelect is
 * called, in shuffled order, against one shared SelectState. Clauses must be registered through
 * the builder methods before awaitSelect; registration and awaiting both go through the same
 * state.
 */
package app.select

import kotlin.coroutines.Continuation

@PublishedApi
internal class SelectImpl<R>(uCont: Continuation<R>) : SelectBuilder<R> {
    val state = SelectState(uCont)

    val tasks = arrayListOf<()->Unit>()

    fun resumeWithException(e: Throwable) = state.fail(e)

    @Suppress("UNCHECKED_CAST")
    fun awaitSelect(): R? {
        // If the state is already completed, no clause is registered and the stored result is
        // awaited directly.
        if (!state.isCompleted()) {
            try {
                // register the clauses in random order
                tasks.shuffle()
                for(task in tasks){
                    task()
                }
            } catch (e: Throwable) {
                // A throw while registering any clause is passed to state.fail rather than
                // propagated, and the remaining clauses are not registered.
                state.fail(e)
            }
        }
        return state.awaitResult()
    }

    override fun registerClause(clause: SelectClause, block: suspend () -> R) {
        // Only queues the registration; nothing touches the state until awaitSelect runs the task.
        tasks.add {
            clause.register(state,block)
        }
    }

    override fun <Q> registerChannelClause(clause: SelectChannelClause<Q>, block: suspend (Q) -> R) {
        tasks.add {
            clause.register(state,block)
        }
    }

    override fun <P, Q> registerParamClause(clause: SelectParamClause<P, Q>,arg: P, block: suspend (Q) -> R) {
        tasks.add {
            clause.register(state,arg, block)
        }
    }

    override fun registerTimeout(timeMillis: Long, block: suspend () -> R) {
        tasks.add {
            state.addTimeout(timeMillis, block)
        }
    }
}
