// Stand-in for the data-store library's state mapping (obfuscated as j2.q in the app's build),
// which no registry serves under this name.
package j2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Case 8: flow [f] mapped from store states to their values. As a write queue's counter, f is an AtomicInteger. */
class q(private val case: Int, val f: Any) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = (f as Flow<*>).collect { state ->
        collector.emit(
            when (state) {
                is z.c_2 -> state.b
                is z.n0 -> throw state.b
                else -> error("The store has no data in state $state")
            }
        )
    }
}
