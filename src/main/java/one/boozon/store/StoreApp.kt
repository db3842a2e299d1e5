/*
 * Holds an app's display name, description and its list of releases.
 */
package one.boozon.store

data class StoreApp(val id: String, val name: String, val description: String, val releases: List<Release>)
