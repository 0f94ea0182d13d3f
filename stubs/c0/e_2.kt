// Stand-in for the data-store library's preference key (obfuscated as c0.e_2 in the app's build),
// which no registry serves under this name.
package c0

/** A preference key, equal and hashed by its name. */
data class e_2(@JvmField val name: String)
