package one.boozon.store

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File

class MainActivity : ComponentActivity() {
    private lateinit var model: StoreModel
    private var pending: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this).get(StoreModel::class.java)
        // The pending APK path survives recreation, for example after leaving for the
        // install-permission settings screen.
        pending = savedInstanceState?.getString("pending")?.let(::File)
        val leanback =
            (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType ==
                Configuration.UI_MODE_TYPE_TELEVISION
        setContent {
            MaterialTheme(
                colorScheme =
                darkColorScheme(
                    primary = Mint,
                    onPrimary = Background,
                    secondary = Cyan,
                    background = Background,
                    onBackground = Color(0xFFEDF4F8),
                    surface = Panel,
                    onSurface = Color(0xFFEDF4F8),
                ),
            ) {
                val state by model.state.collectAsState()
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
                    StoreScreen(state, leanback, model::refresh, model::download, ::install)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("pending", pending?.absolutePath)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // onResume can run before onCreate finished setting the model only if onCreate threw, so
        // the check guards that case.
        if (::model.isInitialized) model.refreshInstalled()
        pending?.let {
            if (packageManager.canRequestPackageInstalls()) {
                // Pending is cleared before installing so a later resume does not start the same
                // install twice.
                pending = null
                install(it)
            }
        }
    }

    private fun install(file: File) {
        try {
            check(file.isFile) { "APK saknas. Ladda ner igen." }
            // Without permission to request installs, the file is kept as pending and the user is
            // sent to this app's settings page; onResume retries once permission is granted.
            if (!packageManager.canRequestPackageInstalls()) {
                pending = file
                model.message(
                    "Tillåt installation från Exempel App Store i Androids inställningar. Återvänd sedan hit.",
                )
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    ),
                )
                return
            }
            pending = null
            // The authority must match the FileProvider declared as "<package>.files"; a mismatch
            // throws and is reported through the catch below.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The installer needs this grant to read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            // Installation finishes outside this app, so the installed version is only rechecked
            // on return.
            model.message("Installationen hanteras av Android. Installerad version kontrolleras när du återvänder.")
        } catch (e: Exception) {
            model.message("Kunde inte öppna installationen: ${e.localizedMessage}")
        }
    }
}
