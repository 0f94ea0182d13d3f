// Stand-in for the window library's layout tracker (obfuscated as o0.b_2 in the app's build),
// which no registry serves under this name.
package o0

/** The tracker; [f] is its backend, a p0.a_2. */
class b_2(val f: Any)
