/*
 * Holds the store screen's state, which by default is loading, with no apps, messages, downloads
 * or installed entries.
 */
package one.boozon.store

import java.io.File

data class StoreState(
    val apps: List<StoreApp> = emptyList(),
    val loading: Boolean = true,
    val message: String? = null,
    val active: String? = null,
    val progress: Float = 0f,
    val ready: Map<String, File> = emptyMap(),
    val installed: Map<String, Installed> = emptyMap(),
)
