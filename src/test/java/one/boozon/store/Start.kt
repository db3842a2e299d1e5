package one.boozon.store

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: runs MainActivity against the store stand-in, waits until loading ends and
 * saves the screen as a PNG. `mvn test -Dtest=Start` shows the phone screen, with -Dtv=true the TV screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    private val tv = System.getProperty("tv") == "true"
    /**
     * Order 0 makes the store rule wrap the activity rule, so the server, the reset statics and
     * the TV settings are in place before MainActivity starts.
     */
    @get:Rule(order = 0) val store = StoreStub(tv)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Uppdatera applistan").fetchSemanticsNodes().isNotEmpty() }
        // StoreTest waits the same way before it checks the Nordkalender icon, so the saved screen
        // shows the loaded icons.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("N").fetchSemanticsNodes().isEmpty() }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so this only works after the waits
        // above.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Relative to the working directory, so the file lands in the project's target folder when
        // run through Maven.
        val file = File("target/start-${if (tv) "tv" else "phone"}.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $file")
    }
}
