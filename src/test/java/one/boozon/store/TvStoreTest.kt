/*
 * Runs MainActivity in television mode, which StoreStub(tv = true) sets up with a TV UI mode and a
 * 960×540 dp screen. The test checks the key hint and the starting focus, moves focus with D-pad
 * key events and confirms that focus lands on the install button after the download is verified.
 */
package one.boozon.store

import android.view.KeyEvent
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvStoreTest {
    @get:Rule(order = 0) val store = StoreStub(tv = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Dispatching both down and up on the UI thread makes one complete key press, as a remote
     * would send it.
     */
    private fun press(keyCode: Int) = compose.runOnUiThread {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun dpadReachesAReleaseAndDownloadsIt() {
        waitFor("Nordkalender")
        compose.onNodeWithText("Pilar: välj app  •  OK: välj åtgärd  •  Tillbaka: avsluta").assertExists()
        compose.onNodeWithText("Uppdatera applistan").assertIsFocused()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // One press down moves focus from the refresh button to the first release's download
        // button.
        compose.onAllNodesWithText("Ladda ner APK")[0].assertIsFocused()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor("APK är kontrollerad.")
        // Once the download is verified, focus moves to the install button, so a second OK press
        // would install.
        compose.onNodeWithText("Installera 1.2").assertIsFocused()
    }
}
