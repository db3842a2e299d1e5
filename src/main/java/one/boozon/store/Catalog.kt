/*
 * Turns the store's JSON catalog into StoreApp objects, each holding its releases sorted newest
 * first. It also opens HTTPS connections that may only reach the store host, and defines the
 * update and SDK checks the UI applies to each Release.
 */
package one.boozon.store

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object Catalog {
    fun parse(json: String): List<StoreApp> {
        val root = JSONObject(json)
        // Any schema_version other than 1 throws IllegalArgumentException before any app is read,
        // so an unknown format fails the whole parse.
        require(root.getInt("schema_version") == 1) { "Okänt API-format" }
        val apps = root.getJSONArray("apps")
        // Required keys are read with getString, getInt and getLong, which throw JSONException
        // when missing, so one malformed app or release fails the entire catalog.
        return (0 until apps.length()).map { i ->
            val a = apps.getJSONObject(i)
            val r = a.getJSONArray("releases")
            StoreApp(
                id = a.getString("id"),
                name = a.getString("name"),
                description = a.optString("description"),
                releases = (0 until r.length()).map { j ->
                    val x = r.getJSONObject(j)
                    Release(
                        id = x.getString("release_id"),
                        packageName = x.getString("package_name"),
                        versionName = x.getString("version_name"),
                        versionCode = x.getLong("version_code"),
                        variant = x.optString("variant", "android"),
                        minSdk = x.getInt("min_sdk"),
                        downloadUrl = x.getString("download_url"),
                        iconUrl = x.optString("icon_url").ifBlank { null },
                        sha256 = x.getString("sha256"),
                        size = x.getLong("size_bytes"),
                    )
                }.sortedByDescending { it.versionCode },
            )
        }
    }
}

// Only HTTPS to the store host on the default port is allowed; redirects are not followed.
fun secureConnection(address: String): HttpsURLConnection {
    val url = URL(address)
    require(url.protocol == "https" && url.host == "store.example" && url.port in listOf(-1, 443)) {
        "Ogiltig Exempel-adress"
    }
    return (url.openConnection() as HttpsURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 30_000
        // With redirects off, a 3xx response comes back to the caller and is not followed to
        // whatever host it names.
        instanceFollowRedirects = false
        setRequestProperty("User-Agent", "ExempelAppStore/0.1.1 Android")
    }
}

/**
 * A null installed code never counts as an update; installed 41 with release 42 gives true, while
 * 42 against 42 gives false.
 */
fun Release.isUpdate(installedCode: Long?): Boolean = installedCode != null && versionCode > installedCode

/**
 * For example, minSdk 26 on a device at SDK 25 gives false.
 */
fun Release.supported(sdk: Int): Boolean = sdk >= minSdk
