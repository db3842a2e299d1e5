/*
 * Holds the store screen's state in one StateFlow and runs two network jobs that update it:
 * loading the app catalog and downloading one release APK. Each job does its blocking I/O on
 * Dispatchers.IO, writes results back by copying the current StoreState, and turns any failure
 * into a user message. A download goes to a partial file and is checked for length, SHA-256,
 * package name and version code before it is renamed and added to the ready map. While active is
 * set, refresh and download both return at once.
 */
package one.boozon.store

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreModel(application: Application) : AndroidViewModel(application) {
  private val mutable = MutableStateFlow(StoreState())
  val state: StateFlow<StoreState> = mutable.asStateFlow()
  init { refresh() }

  fun message(text: String) { mutable.value = mutable.value.copy(message = text) }
  fun refresh() {
    // Skips a catalog reload while a download runs, so the catalog under it stays unchanged.
    if (state.value.active != null) return
    mutable.value = mutable.value.copy(loading = true, message = null)
    viewModelScope.launch {
      try {
        val result = withContext(Dispatchers.IO) {
          val connection = secureConnection("https://store.example/api/apps")
          try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Servern svarade ${connection.responseCode}")
            val limit = 2_000_000
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
              val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Checks before writing, so the buffer never exceeds 2,000,000 bytes; for example,
                // 1,999,000 bytes held plus an 8,192-byte read fails at 2,007,192.
                if (output.size() + read > limit) error("Appkatalogen är för stor")
                output.write(buffer, 0, read)
              }
            }
            val bytes = output.toByteArray()
            if (bytes.size > limit) error("Appkatalogen är för stor")
            Catalog.parse(String(bytes, Charsets.UTF_8))
          } finally { connection.disconnect() }
        }
        mutable.value = mutable.value.copy(apps = result, loading = false)
        // Installed versions are looked up only after the new catalog is stored, because
        // refreshInstalled reads package names from state.
        refreshInstalled()
      } catch (error: Exception) {
        // On failure the previous apps list is kept; only loading and message change.
        mutable.value = mutable.value.copy(loading = false, message = "Kunde inte hämta appar: ${error.localizedMessage}")
      }
    }
  }

  fun refreshInstalled() {
    val packageManager = getApplication<Application>().packageManager
    // Each package name is taken once across all releases, and packages that are not installed
    // drop out through mapNotNull.
    val installed = state.value.apps.flatMap { it.releases }.map { it.packageName }.distinct().mapNotNull { packageName ->
      try {
        val info = packageManager.getPackageInfo(packageName, 0)
        // A missing versionName is shown as "Okänd"; the long version code is used from API level
        // 28 on.
        packageName to Installed(info.versionName ?: "Okänd",
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong())
      } catch (e: PackageManager.NameNotFoundException) {
        null
      }
    }.toMap()
    mutable.value = mutable.value.copy(installed = installed)
  }

  fun download(release: Release) {
    if (state.value.active != null) return
    // Setting active first blocks other downloads and refreshes until this job clears it on
    // success or failure.
    mutable.value = mutable.value.copy(active = release.id, progress = 0f, message = null)
    viewModelScope.launch {
      try {
        val file = withContext(Dispatchers.IO) {
          val directory = File(getApplication<Application>().filesDir, "apks").apply { mkdirs() }
          // Files are named after the SHA-256 hash of the release id.
          val name = MessageDigest.getInstance("SHA-256").digest(release.id.toByteArray()).joinToString("") { "%02x".format(it) }
          val partial = File(directory, "$name.part")
          val destination = File(directory, "$name.apk")
          val connection = secureConnection(release.downloadUrl)
          try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Servern svarade ${connection.responseCode}")
            // A lower bound of 1 keeps the percent division below from dividing by zero.
            require(release.size in 1..1_073_741_824) { "Ogiltig APK-storlek" }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
              partial.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                  val count = input.read(buffer)
                  if (count < 0) break
                  total += count
                  // Stops as soon as the stream yields more bytes than the declared size, before
                  // writing them.
                  if (total > release.size) error("APK-storleken stämmer inte")
                  output.write(buffer, 0, count)
                  digest.update(buffer, 0, count)
                  // For a 200-byte release, 50 bytes read gives 25, published as progress 0.25.
                  val percent = (total * 100 / release.size).toInt()
                  // Only a changed whole percent goes to the main thread, so there are at most 101
                  // progress updates.
                  if (percent != lastPercent) {
                    lastPercent = percent
                    withContext(Dispatchers.Main) { mutable.value = mutable.value.copy(progress = percent / 100f) }
                  }
                }
              }
            }
            if (total != release.size) error("Ofullständig APK")
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // The comparison ignores case, so an upper-case hex sha256 also matches.
            if (!hash.equals(release.sha256, true)) error("APK-kontroll misslyckades (SHA-256)")
            val packageManager = getApplication<Application>().packageManager
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageArchiveInfo(partial.absolutePath, 0)
            // A partial file that cannot be parsed as a package gives null and fails like a wrong
            // name.
            if (info == null || info.packageName != release.packageName) error("APK har fel paketnamn")
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            if (code != release.versionCode) error("APK har fel versionskod")
            // The .apk name appears only after every check has passed.
            if (!partial.renameTo(destination)) error("Kunde inte spara APK")
            destination
          } finally { connection.disconnect(); partial.delete() }
        }
        // A repeated download of the same release id replaces its entry in ready.
        mutable.value = mutable.value.copy(active = null, ready = state.value.ready + (release.id to file), message = "APK är kontrollerad. Välj Installera för att fortsätta.")
      } catch (error: Exception) {
        mutable.value = mutable.value.copy(active = null, message = "Nedladdningen misslyckades: ${error.localizedMessage}")
      }
    }
  }
}
