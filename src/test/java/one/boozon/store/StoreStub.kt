package one.boozon.store

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Serves a copy of stubs/store through the store.example stand-in; television mode on a TV-sized screen when tv is set. */
class StoreStub(private val tv: Boolean = false) : ExternalResource() {
    /**
     * Each rule instance gets its own folder, so tests can rewrite catalog.json and the APKs
     * without changing stubs/store.
     */
    val folder: File = Files.createTempDirectory("store").toFile()
    private lateinit var server: StoreServer

    override fun before() {
        // The files are copied before the server starts, so its first request already sees them.
        File("stubs/store").copyRecursively(folder)
        server = StoreServer(folder).start()
        // AndroidViewModelFactory and FileProvider keep the first Application and its files folder in statics, and
        // Robolectric makes new ones for each test.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Phone mode keeps Robolectric's defaults and the class's qualifiers.
        if (!tv) return
        shadowOf(context.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // This runs before the activity rule launches, so the activity starts in television mode
        // on a 960x540 dp screen.
        RuntimeEnvironment.setQualifiers("w960dp-h540dp")
    }

    override fun after() {
        // The server stops first, so no request reads the folder while it is being deleted.
        server.stop()
        folder.deleteRecursively()
    }
}
