// Stand-in for the window library's unregister action (obfuscated as b0.b_2 in the app's build),
// which no registry serves under this name.
package b0

/** Removes [listener] from the backend of [tracker]. */
class b_2(private val case: Int, private val tracker: o0.b_2, private val listener: Any) : () -> Unit {
    override fun invoke() = (tracker.f as p0.a_2).c(listener)
}
