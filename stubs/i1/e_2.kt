// Stand-in for the data-store library's flow operators (obfuscated as i1.e_2 in the app's build),
// which no registry serves under this name.
package i1

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

/** Case 12 is flow [b] with [a] run on start, 13 is flow [a] dropping while [b] holds, 14 is flow [a] taken while [b] holds. */
@Suppress("UNCHECKED_CAST")
class e_2(private val a: Any, private val b: Any, private val case: Int, unused: Boolean) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = when (case) {
        12 -> (b as Flow<Any?>).onStart(a as suspend FlowCollector<Any?>.() -> Unit)
        13 -> (a as Flow<Any?>).dropWhile(b as suspend (Any?) -> Boolean)
        else -> (a as Flow<Any?>).takeWhile(b as suspend (Any?) -> Boolean)
    }.collect(collector)
}
