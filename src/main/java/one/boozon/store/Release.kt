/*
 * Describes one downloadable build of a package, with version, variant, minimum SDK, checksum and
 * size.
 */
package one.boozon.store

data class Release(
    val id: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val variant: String,
    val minSdk: Int,
    val downloadUrl: String,
    val iconUrl: String?,
    val sha256: String,
    val size: Long,
)
