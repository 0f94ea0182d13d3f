// Stand-in for the data-store library's store (obfuscated as z.b0_2, with z.m_2, z.n_2 and z.m0, in
// the app's build), which no registry serves under these names: a store kept in memory.
package z

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A store in memory, run in scope [g]: [read] gives its first value, [l] holds its state and [p]
 * queues its updates. It starts at v0_2 and turns l0_2 when the scope ends.
 */
class b0_2(val g: CoroutineScope, private val read: suspend () -> Any?) {
    val l = StateHolder()
    val p = WriteQueue(this)

    /** Readers collecting the store's data now. */
    val readers = AtomicInteger()
    private val readLock = Mutex()

    init {
        g.coroutineContext[Job]?.invokeOnCompletion { cause ->
            l.f.value = l0_2
            p.output.close(cause)
            // Updates queued while the scope was ending are never applied.
            while (true) p.output.tryReceive().getOrNull()?.ack?.cancel() ?: break
        }
    }

    /** The state now, after running [read] once when there is none yet. */
    suspend fun readState(): u0_2 = readLock.withLock {
        if (l.b() is v0_2) {
            l.f.value = try {
                c_2(0, read())
            } catch (e: Exception) {
                n0(e)
            }
        }
        l.b()
    }
}

/** b() is the state now and f the flow of states. */
class StateHolder {
    val f = MutableStateFlow<u0_2>(v0_2)

    fun b(): u0_2 = f.value
}

/** Updates waiting in [output]; counter.f counts them, and [address] runs their consumer. */
class WriteQueue(val store: b0_2) {
    val output = Channel<m0>(Channel.UNLIMITED)
    val counter = j2.q(0, AtomicInteger())
    val address: CoroutineScope get() = store.g
}

/** An update message: [transform] to run, [ack] to complete, the sender's [state] and [context]. */
class m0(
    val transform: suspend (Any?) -> Any?,
    val ack: CompletableDeferred<Any?>,
    val state: u0_2,
    val context: CoroutineContext,
)

/** Case 2 reads the store's state; case 0 is what runs as a reader starts. */
class m_2(private val store: b0_2, unused: Any?, private val case: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? {
        if (case == 2) return store.readState()
        store.readers.incrementAndGet()
        return Unit
    }
}

/** What runs as a reader ends. */
class n_2(private val store: b0_2, unused: Any?) : suspend (FlowCollector<Any?>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Any?>, cause: Throwable?) {
        store.readers.decrementAndGet()
    }
}
