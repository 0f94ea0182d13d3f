// Stand-in for the data-store library's open-store predicate (obfuscated as u0.g_2 in the app's
// build), which no registry serves under this name.
package u0

/** The predicate that a store state is not l0_2, the closed store. */
class g_2(private val case: Int, unused: Any?) : suspend (Any?) -> Boolean {
    override suspend fun invoke(state: Any?) = state !is z.l0_2
}
