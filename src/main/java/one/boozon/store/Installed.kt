/*
 * Pairs an installed package's version name with its version code.
 */
package one.boozon.store

data class Installed(
    val name: String,
    val code: Long,
)
