// Stand-in for the window library's backend (obfuscated as p0.a_2 in the app's build), which no
// registry serves under this name: it reports an activity's window bounds.
package p0

import android.app.Activity
import android.view.View
import java.util.concurrent.Executor

/** Sends each registered consumer its activity's window bounds, now and after each layout change. */
class a_2 {
    private val registered = HashMap<Any, Pair<View, View.OnLayoutChangeListener>>()

    fun b(activity: Activity, executor: Executor, consumer: (Any?) -> Unit) {
        val send = { executor.execute { consumer(activity.windowManager.currentWindowMetrics.bounds) } }
        val view = activity.window.decorView
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> send() }
        synchronized(registered) { registered[consumer] = view to listener }
        view.addOnLayoutChangeListener(listener)
        send()
    }

    /** Removes [consumer], which gets no value after it. */
    fun c(consumer: Any) {
        val (view, listener) = synchronized(registered) { registered.remove(consumer) } ?: return
        view.removeOnLayoutChangeListener(listener)
    }
}
