/*
 * Robolectric tests of two entry points. One checks that window tracking emits the window bounds
 * and leaves no extra layout listener on the decor once collection ends. The other checks that
 * collectPrinterFlow delivers channel items in order and passes a producer's exception to its
 * caller.
 */
package app.printer

import android.app.Activity
import android.view.View
import java.io.IOException
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@OptIn(InternalCoroutinesApi::class)
class WindowAndFlowTest {
    /**
     * Reads the view's private listener fields; a view that never got a listener has no info
     * object and counts zero.
     */
    private fun layoutListeners(view: View): Int {
        val info = ReflectionHelpers.getField<Any?>(view, "mListenerInfo") ?: return 0
        return ReflectionHelpers.getField<List<*>?>(info, "mOnLayoutChangeListeners")?.size ?: 0
    }

    @Test
    fun windowBoundsComeAtOnceAndAfterEachLayoutUntilTheCollectionEnds() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val decor = activity.window.decorView
        val before = layoutListeners(decor)
        // Each value received relayouts the decor one pixel larger, giving tracking a layout to
        // react to; take(2) ends the collection after two values.
        val values = callbackFlow { trackWindowLayout(o0.b_2(p0.a_2()), activity) }
            .onEach { decor.layout(0, 0, decor.width + 1, decor.height + 1) }
            .take(2)
            .toList()
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        // Both values are expected to be the window metrics bounds, not the grown decor size.
        assertEquals(listOf(bounds, bounds), values)
        // Equal counts show that ending the collection leaves no extra layout listener behind.
        assertEquals(before, layoutListeners(decor))
    }

    @Test
    fun channelFlowItemsReachTheCollectorInOrderAndProducerErrorsReachTheCaller() = runBlocking {
        val items = mutableListOf<Any?>()
        // The cast gives collectPrinterFlow the ChannelFlow it takes; channelFlow builds one.
        val flow = channelFlow<Any?> { (1..100).forEach { send(it) } } as ChannelFlow<Any?>
        collectPrinterFlow(this, FlowCollector { items += it }, flow)
        assertEquals((1..100).toList(), items)

        val failing = channelFlow<Any?> {
            send("label")
            throw IOException("printer gone")
        } as ChannelFlow<Any?>
        // The inner runBlocking lets the suspend call run inside the plain lambda; the IOException
        // thrown after the first send has to come out of collectPrinterFlow.
        assertThrows(IOException::class.java) { runBlocking { collectPrinterFlow(this, FlowCollector { }, failing) } }
        Unit
    }
}
