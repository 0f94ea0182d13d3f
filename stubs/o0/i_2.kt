// Stand-in for the window library's flow consumer (obfuscated as o0.i_2 in the app's build), which
// no registry serves under this name.
package o0

import kotlinx.coroutines.channels.ProducerScope

/** The consumer that sends each value it gets into [scope]. */
class i_2(private val case: Int, private val scope: ProducerScope<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        scope.trySend(value)
    }
}
