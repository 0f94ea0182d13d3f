// Stand-in for the data-store library's preferences (obfuscated as c0.b_2 in the app's build),
// which no registry serves under this name.
package c0

/**
 * Preferences: [a] maps each key to its value. Built from another map it is a mutable copy for a
 * caller's update; [frozen] ones refuse every change.
 */
class b_2(map: Map<e_2, Any?>, private val frozen: Boolean = false) {
    @JvmField
    val a: MutableMap<e_2, Any?> = LinkedHashMap(map)

    /** The guard each change calls first. */
    fun b() = check(!frozen) { "Preferences handed out by the store can't be changed; change a copy" }

    fun d(key: e_2, value: Any?) {
        b()
        a[key] = value
    }

    override fun equals(other: Any?) = other is b_2 && a == other.a

    override fun hashCode() = a.hashCode()

    override fun toString() = a.toString()
}
