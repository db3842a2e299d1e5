/*
 * Tests the catalog parser and the connection check. Catalog.parse must reject schema_version 2
 * with the message "Okänt API-format", order releases by version_code from highest to lowest,
 * default a missing variant to "android" and turn a blank icon_url into null. secureConnection
 * must reject plain http, another host or port 8443, and accept an explicit 443.
 */
package one.boozon.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CatalogTest {
    /**
     * Builds one release object. The extra text is spliced in after size_bytes, so it must begin
     * with a comma.
     */
    private fun release(id: String, code: Int, extra: String = "") =
        """{"release_id": "$id", "package_name": "p", "version_name": "v", "version_code": $code, "min_sdk": 26,
            "download_url": "https://store.example/$id.apk", "sha256": "00", "size_bytes": 1 $extra}"""

    @Test
    fun parseAcceptsSchemaOneOnly() {
        val error = assertThrows(IllegalArgumentException::class.java) { Catalog.parse("""{"schema_version": 2, "apps": []}""") }
        assertEquals("Okänt API-format", error.message)
    }

    @Test
    fun parseSortsReleasesAndFillsDefaults() {
        val releases = Catalog.parse(
            """{"schema_version": 1, "apps": [{"id": "a", "name": "A", "releases": [
                ${release("old", 1)}, ${release("new", 3, ", \"icon_url\": \" \", \"variant\": \"android_tv\"")}, ${release("mid", 2)}]}]}""",
        ).single().releases
        // The version codes given are old 1, new 3, mid 2, so descending order yields new, mid,
        // old.
        assertEquals(listOf("new", "mid", "old"), releases.map { it.id })
        assertEquals(listOf("android_tv", "android", "android"), releases.map { it.variant })
        // Index 0 is "new" after sorting, and its icon_url of a single space is expected to come
        // back as null.
        assertNull(releases[0].iconUrl)
    }

    @Test
    fun secureConnectionAcceptsOnlyHttpsToTheStoreOnPort443() {
        for (address in listOf("http://store.example/api/apps", "https://other.example/api/apps", "https://store.example:8443/api/apps")) {
            assertThrows(IllegalArgumentException::class.java) { secureConnection(address) }
        }
        assertEquals(443, secureConnection("https://store.example:443/api/apps").url.port)
    }
}
