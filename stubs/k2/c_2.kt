// Stand-in for the data-store library's write-queue consumer (obfuscated as k2.c_2 in the app's
// build), which no registry serves under this name.
package k2

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** Applies the queued updates of [queue] one by one until none is pending. */
class c_2(private val queue: z.WriteQueue, unused: Any?, private val case: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val pending = queue.counter.f as AtomicInteger
        do {
            val message = queue.output.receive()
            try {
                val state = queue.store.readState()
                if (state is z.n0) throw state.b
                val current = (state as z.c_2).b
                val result = withContext(message.context) { message.transform(current) }
                if (result != current) queue.store.l.f.value = z.c_2(state.a + 1, result)
                message.ack.complete(result)
            } catch (e: Throwable) {
                message.ack.completeExceptionally(e)
            }
        } while (pending.decrementAndGet() != 0)
    }
}
