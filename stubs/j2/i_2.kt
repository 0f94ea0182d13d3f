// Stand-in for the data-store library's completion operator (obfuscated as j2.i_2 in the app's
// build), which no registry serves under this name.
package j2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion

/** [flow] with [action] run on its completion. */
class i_2(private val flow: Flow<Any?>, private val action: suspend FlowCollector<Any?>.(Throwable?) -> Unit) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = flow.onCompletion(action).collect(collector)
}
