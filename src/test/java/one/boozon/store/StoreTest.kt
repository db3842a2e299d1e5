/*
 * Drives MainActivity under Robolectric against the files StoreStub serves, by finding Swedish
 * texts, clicking and waiting. Failures are provoked by editing files in store.folder, either
 * after the catalog was read or before a refresh. Install permission and installed packages are
 * faked through Robolectric's package manager shadow, and started activities are read back from
 * the application shadow.
 */
package one.boozon.store

import android.content.Intent
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class StoreTest {
    /**
     * Order 0 makes the server start, and the statics reset, before the order 1 rule launches the
     * activity.
     */
    @get:Rule(order = 0) val store = StoreStub()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any node containing the text, polling for up to 10 seconds before waitUntil fails
     * the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun refresh() {
        compose.onNodeWithText("Uppdatera applistan").performClick()
        // This returns as soon as the button text exists again, so callers wait separately for the
        // text that shows the outcome.
        waitFor("Uppdatera applistan")
    }

    /**
     * Stepping down to STARTED and back to RESUMED runs the activity's resume path again without
     * recreating it.
     */
    private fun resume() = compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

    private fun downloadCalendar() {
        waitFor("Nordkalender")
        // Index 0 is taken to be Nordkalender's phone release 1.2, whose install button then reads
        // "Installera 1.2".
        compose.onAllNodesWithText("Ladda ner APK")[0].performClick()
        waitFor("Installera 1.2")
    }

    /**
     * Robolectric hands out each recorded started activity once, so every call returns the next
     * intent in order.
     */
    private fun startedActivity(): Intent = shadowOf(compose.activity.application).nextStartedActivity

    private fun assertOpensInstaller(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK must be offered through the one.boozon.store.files content authority, not as a
        // file path.
        assertEquals("one.boozon.store.files", intent.data?.authority)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        waitFor("Installationen hanteras av Android.")
    }

    @Test
    fun startShowsTheStore() {
        waitFor("Uppdatera applistan")
        compose.onNodeWithContentDescription("AppShelf.example").assertExists()
        compose.onNodeWithText("App Store").assertExists()
        compose.onNodeWithText("Uppdatera applistan").assertExists()
        compose.onNodeWithText("Installation bekräftas alltid i Android.", substring = true).assertExists()
    }

    @Test
    fun cardsShowTheCatalog() {
        waitFor("Nordkalender")
        compose.onNodeWithText("Kalender för telefon och TV.").assertExists()
        // The size is computed by the server from the served file's byte count and is shown in MB
        // to one decimal place.
        compose.onNodeWithText("1.2  ·  android  ·  0.0 MB").assertExists()
        compose.onNodeWithText("1.2  ·  Android TV", substring = true).assertExists()
        compose.onNodeWithText("2.0  ·  android", substring = true).assertExists()
        // No card line may show version 1.0.
        compose.onAllNodesWithText("1.0  ·", substring = true).assertCountEquals(0)
        compose.onAllNodesWithText("Inte installerad eller inte synlig för Android").assertCountEquals(4)
        compose.onNodeWithText("Kräver Android API 99 eller senare").assertExists()
        compose.onNodeWithText("Stöds inte på denna enhet").assertIsNotEnabled()
        // Waits until no node reads just "N", after which the icon's content description must
        // exist, while a node reading "A" is still expected.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("N").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Nordkalender appikon").assertExists()
        compose.onNodeWithText("A").assertExists()
    }

    @Test
    fun refreshReportsFailuresAndAnEmptyList() {
        waitFor("Nordkalender")
        val catalog = File(store.folder, "catalog.json")
        // With schema_version 2, parsing fails with the message checked in CatalogTest, shown
        // after the "Kunde inte hämta appar:" prefix.
        catalog.writeText(catalog.readText().replace("\"schema_version\": 1", "\"schema_version\": 2"))
        refresh()
        waitFor("Kunde inte hämta appar: Okänt API-format")
        // Roughly 2,000,000 spaces of padding make the response exceed the size the app accepts,
        // even though the JSON is valid.
        catalog.writeText("{\"schema_version\": 1, \"apps\": [], \"padding\": \"${" ".repeat(2_000_000)}\"}")
        refresh()
        waitFor("Kunde inte hämta appar: Appkatalogen är för stor")
        // A valid but empty apps array should give the empty-list text rather than an error.
        catalog.writeText("{\"schema_version\": 1, \"apps\": []}")
        refresh()
        waitFor("Det finns inga signerade appar att visa ännu.")
    }

    @Test
    fun downloadVerifiesTheApk() {
        downloadCalendar()
        waitFor("APK är kontrollerad. Välj Installera för att fortsätta.")
        // A verified download leaves exactly one .apk file in filesDir/apks.
        assertEquals(1, File(compose.activity.filesDir, "apks").listFiles()!!.count { it.extension == "apk" })
    }

    @Test
    fun downloadRejectsAFileThatFailsACheck() {
        waitFor("Anteckningar")
        val apks = File(store.folder, "apks")
        val notes = File(apks, "notes-20.apk")
        // Each case applies its change, presses the download button at the given index, waits for
        // the matching error and checks that no .apk was kept.
        fun fails(error: String, button: Int, change: () -> Unit) {
            change()
            compose.onAllNodesWithText("Ladda ner APK")[button].performClick()
            waitFor("Nedladdningen misslyckades: $error")
            assertEquals(0, File(compose.activity.filesDir, "apks").listFiles()!!.count { it.extension == "apk" })
        }
        // The first two change the file after the catalog was read, the last two before.
        fails("APK-storleken stämmer inte", 2) { notes.appendBytes(byteArrayOf(0)) }
        // After the previous append, length is the original size plus one, so copyOf(length - 1)
        // restores the original size; bumping the first byte then leaves the size right and the
        // hash wrong.
        fails("APK-kontroll misslyckades (SHA-256)", 2) { notes.writeBytes(notes.readBytes().copyOf(notes.length().toInt() - 1).also { it[0]++ }) }
        // After the refresh, the server's recomputed size and hash match the copied TV file, so
        // only its package name can differ.
        fails("APK har fel paketnamn", 0) { File(apks, "calendar-tv-12.apk").copyTo(File(apks, "calendar-12.apk"), true); refresh() }
        // The size and hash match after the refresh, but the file's version code of 10 differs
        // from release 20.
        fails("APK har fel versionskod", 2) { File(apks, "notes-10.apk").copyTo(notes, true); refresh() }
    }

    @Test
    fun installOpensAndroidsInstaller() {
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        downloadCalendar()
        compose.onNodeWithText("Installera 1.2").performClick()
        assertOpensInstaller(startedActivity())
    }

    @Test
    fun installWithoutPermissionWaitsForItAcrossRecreation() {
        // Without permission, the first started activity must be the unknown-sources settings
        // screen for this package.
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(false)
        downloadCalendar()
        compose.onNodeWithText("Installera 1.2").performClick()
        val settings = startedActivity()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:one.boozon.store", settings.dataString)
        waitFor("Tillåt installation")
        // Recreation destroys the activity, so the pending install has to outlive it until the
        // resume after the permission is granted.
        compose.activityRule.scenario.recreate()
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        resume()
        assertOpensInstaller(startedActivity())
    }

    @Test
    fun installedVersionsAreReadOnEveryResume() {
        waitFor("Anteckningar")
        val packageManager = shadowOf(compose.activity.packageManager)
        // An installed version code of 10 is below the catalog's 20, so an update is offered; at
        // 20 the app counts as current.
        packageManager.installPackage(PackageInfo().apply { packageName = "one.example.notes"; versionName = "1.0"; longVersionCode = 10 })
        resume()
        waitFor("Installerad: 1.0 • Uppdatering tillgänglig")
        compose.onNodeWithText("Ladda ner uppdatering").assertExists()
        packageManager.installPackage(PackageInfo().apply { packageName = "one.example.notes"; versionName = "2.0"; longVersionCode = 20 })
        resume()
        waitFor("Installerad: 2.0 • Senaste version eller nyare")
    }
}
