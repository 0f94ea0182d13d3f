// Stand-in for the data-store library's store states (obfuscated as z.u0_2, z.v0_2, z.c_2, z.n0 and
// z.l0_2 in the app's build), which no registry serves under these names.
package z

/** A store state with its version [a]. */
sealed class u0_2(@JvmField val a: Int)

/** Not read yet. */
object v0_2 : u0_2(-1)

/** Data [b] at version [a]. */
class c_2(a: Int, val b: Any?) : u0_2(a)

/** The read failed with [b]. */
class n0(val b: Throwable) : u0_2(-1)

/** The store is closed. */
object l0_2 : u0_2(-1)
