/*
 * Hosts the store's Compose UI and starts APK installs through the system installer. The activity
 * collects StoreModel's state and passes it, with refresh, download and its own install, to
 * StoreScreen. StoreScreen picks a TV or phone grid, each app becomes an AppCard, and each
 * distinct release becomes a ReleaseRow whose FocusButton either downloads or installs. An APK
 * that cannot be installed yet, because the unknown-sources permission is missing, is kept in
 * pending. That field survives recreation through the saved state and is retried in onResume.
 */
package one.boozon.store

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate; onResume checks isInitialized before using it.
     */
    private lateinit var model: StoreModel
    /**
     * APK waiting for the install permission; null when nothing is waiting.
     */
    private var pending: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // ViewModelProvider hands back the same StoreModel after a configuration change, so
        // download state and the catalog outlive rotation.
        model = ViewModelProvider(this).get(StoreModel::class.java)
        // Restores an APK path saved by onSaveInstanceState, so a wait for permission survives
        // process or activity recreation.
        pending = savedInstanceState?.getString("pending")?.let(::File)
        // Decided once per creation: a television UI mode selects the TV layout for the whole
        // screen.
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
                // Each new StoreState emitted by the model recomposes the screen.
                val state by model.state.collectAsState()
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
                    // Install goes through the activity method rather than the model, because it
                    // needs packageManager, startActivity and the pending field.
                    StoreScreen(state, leanback, model::refresh, model::download, ::install)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A null path is stored when nothing is waiting, and restoring it gives back null.
        outState.putString("pending", pending?.absolutePath)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Returning from the system installer lands here, so installed versions are re-read and
        // the rows show the install result.
        if (::model.isInitialized) model.refreshInstalled()
        pending?.let {
            // Retries only once the user has granted the permission in settings. Clearing pending
            // first stops a later resume from launching the same install again.
            if (packageManager.canRequestPackageInstalls()) {
                pending = null
                install(it)
            }
        }
    }

    private fun install(file: File) {
        try {
            // A missing file throws IllegalStateException, which the catch below turns into a
            // message.
            check(file.isFile) { "APK saknas. Ladda ner igen." }
            // Without the permission, the file is remembered and the user is sent to this app's
            // unknown-sources settings page. onResume picks the install up afterwards.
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
            // getUriForFile throws IllegalArgumentException if the file is outside the provider's
            // configured paths; the catch reports it as a message.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI even though it cannot
                    // read this app's files directly.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            model.message("Installationen hanteras av Android. Installerad version kontrolleras när du återvänder.")
        } catch (e: Exception) {
            // Any failure, including a missing handler for the intent, becomes a status message
            // instead of a crash.
            model.message("Kunde inte öppna installationen: ${e.localizedMessage}")
        }
    }
}

/**
 * Shared palette used by the theme and by the composables below.
 */
private val Mint = Color(0xFF7DE2C0)
private val Cyan = Color(0xFF71D9FF)
private val Background = Color(0xFF090F17)
private val Panel = Color(0xFF101923)

@Composable
private fun StoreScreen(
    state: StoreState, tv: Boolean, refresh: () -> Unit,
    download: (Release) -> Unit, install: (File) -> Unit
) {
    // The TV layout lives entirely in TvStoreScreen, so the grid below serves the phone layout.
    if (tv) { TvStoreScreen(state, refresh, download, install); return }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(tv) { if (tv) firstFocus.requestFocus() }
    val sorted = remember(state.apps, tv) {
        if (tv) state.apps.sortedByDescending { app -> app.releases.any { it.variant == "android_tv" } }
        else state.apps
    }
    // A one-column lazy grid keeps the header, empty message, cards and footer as items of one
    // scrolling list.
    LazyVerticalGrid(
        columns = if (tv) GridCells.Adaptive(360.dp) else GridCells.Fixed(1),
        modifier = Modifier.fillMaxSize().background(Background).safeDrawingPadding(),
        contentPadding = PaddingValues(horizontal = if (tv) 48.dp else 20.dp, vertical = if (tv) 32.dp else 20.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // maxLineSpan makes the header take a full row whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) { StoreHeader(state, tv, refresh, firstFocus) }
        // Shown only after loading finishes, so the empty text does not flash during a fetch.
        if (!state.loading && sorted.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text(
                "Det finns inga signerade appar att visa ännu.", fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onBackground, style = if (tv) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge
            )
        }
        // Keying by app id keeps each card's remembered state, such as its focus highlight, tied
        // to its app when the list changes.
        items(sorted, key = { it.id }) { app -> AppCard(app, state, tv, download, install) }
        item(span = { GridItemSpan(maxLineSpan) }) { 
            Text(
                "Installerad version visas när Android ger åtkomst till paketet. Installation bekräftas alltid i Android.",
                color = Color(0xFF9AABBA),
                fontSize = if (tv) 16.sp else 12.sp
            )
        }
    }
}

@Composable
private fun TvStoreScreen(state: StoreState, refresh: () -> Unit, download: (Release) -> Unit, install: (File) -> Unit) {
    val firstFocus = remember { FocusRequester() }
    // Sorting on a Boolean puts apps with an android_tv release first, and the stable sort keeps
    // catalog order within each group: [A(android), B(android_tv)] becomes [B, A].
    val sorted = remember(state.apps) { state.apps.sortedByDescending { app -> app.releases.any { it.variant == "android_tv" } } }
    val gridItem = AppGridItem(sorted, state, true, download, install)
    LazyVerticalGrid(
        columns = GridCells.Adaptive(360.dp),
        modifier = Modifier.fillMaxSize().background(Background).safeDrawingPadding(),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            StoreHeader(state, true, refresh, firstFocus)
            // Requested once the header is composed, so the refresh button holds focus when the screen opens.
            LaunchedEffect(Unit) { firstFocus.requestFocus() }
        }
        if (!state.loading && sorted.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsMainActivity.emptyListMessage)
        // The key lambda reads each app's id, as in the phone grid.
        items(sorted.size, key = ItemKeyLookup({ (it as StoreApp).id }, sorted)) { index -> gridItem(this, index) }
    }
}

@Composable
private fun StoreHeader(state: StoreState, tv: Boolean, refresh: () -> Unit, firstFocus: FocusRequester) {
    // The refresh button carries firstFocus, so TvStoreScreen can move initial focus onto it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(
            painter = painterResource(id = R.drawable.boozon_logo),
            contentDescription = "AppShelf.example",
            modifier = Modifier.width(if (tv) 290.dp else 232.dp).height(if (tv) 80.dp else 64.dp)
        )
        Text("App Store", style = if (tv) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold)
        Text(
            if (tv) "Appar för Android TV och Google TV" else "Upptäck appar. Håll dem uppdaterade.",
            fontSize = if (tv) 20.sp else 16.sp, color = Color(0xFF9AABBA)
        )
        if (tv) Text("Pilar: välj app  •  OK: välj åtgärd  •  Tillbaka: avsluta", fontSize = 16.sp, color = Cyan)
        // The button stays enabled while loading, so it can keep focus on TV. The click is ignored
        // until the fetch ends, which prevents overlapping refreshes.
        FocusButton(
            if (state.loading) "Hämtar appar…" else "Uppdatera applistan",
            enabled = true, click = { if (!state.loading) refresh() },
            modifier = Modifier.focusRequester(firstFocus), tv = tv
        )
        if (state.loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        state.message?.let { Text(it, color = Cyan, fontSize = if (tv) 18.sp else 16.sp) }
    }
}

@Composable
fun AppCard(app: StoreApp, state: StoreState, tv: Boolean, download: (Release) -> Unit, install: (File) -> Unit) {
    // hasFocus is true while any button inside the card is focused, so the whole card highlights.
    // focusGroup groups those buttons for d-pad movement.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(20.dp)
    Surface(
        color = if (focused) Color(0xFF172D35) else Panel,
        shape = shape,
        modifier = Modifier.fillMaxWidth().heightIn(min = if (tv) 380.dp else 0.dp)
            .onFocusChanged { focused = it.hasFocus }.focusGroup()
            .border(if (focused) 3.dp else 1.dp, if (focused) Cyan else Color(0xFF23313E), shape)
    ) {
        Column(Modifier.padding(if (tv) 28.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(if (tv) 18.dp else 14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // The catalog sorts releases by versionCode descending, so the icon comes from the
                // newest release.
                AppIcon(app.releases.firstOrNull()?.iconUrl, app.name, tv)
                Text(app.name, fontSize = if (tv) 28.sp else 24.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            }
            Text(app.description, color = Color(0xFFB5C5D1), fontSize = if (tv) 18.sp else 16.sp)
            // distinctBy keeps the first release for each package and variant pair, which is the
            // newest. Versions 3 and 2 of the same pair show only 3, and on TV the android_tv rows
            // move to the top.
            val releases = app.releases.distinctBy { it.packageName to it.variant }
                .let { if (tv) it.sortedByDescending { r -> r.variant == "android_tv" } else it }
            releases.forEach { ReleaseRow(it, state, tv, download, install) }
        }
    }
}

@Composable
fun ReleaseRow(
    release: Release, state: StoreState, tv: Boolean,
    download: (Release) -> Unit, install: (File) -> Unit,
    scrollOnFocus: Boolean = true,
    actionModifier: Modifier = Modifier,
    detailButton: Boolean = false
) {
    // Null when the package is not installed or is not visible to this app.
    val installed = state.installed[release.packageName]
    val supported = release.supported(Build.VERSION.SDK_INT)
    val update = release.isUpdate(installed?.code)
    // The downloaded file for this release, if any; it is passed straight to install.
    val ready = state.ready[release.id]
    // True only for the release whose download is running.
    val active = state.active == release.id
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider(color = Color(0xFF23313E))
        // Size in MiB: 15,728,640 bytes shows as 15.0 MB. String.format uses the default locale,
        // so the decimal mark may be a comma.
        Text("${release.versionName}  ·  ${if (release.variant == "android_tv") "Android TV" else release.variant}  ·  ${String.format("%.1f", release.size / 1_048_576.0)} MB", color = Cyan, fontSize = if (tv) 18.sp else 16.sp)
        Text(
            when {
                installed == null -> "Inte installerad eller inte synlig för Android"
                update -> "Installerad: ${installed.name} • Uppdatering tillgänglig"
                else -> "Installerad: ${installed.name} • Senaste version eller nyare"
            },
            color = if (update) Mint else Color(0xFF9AABBA), fontSize = if (tv) 18.sp else 16.sp
        )
        if (!supported) Text("Kräver Android API ${release.minSdk} eller senare", color = MaterialTheme.colorScheme.error, fontSize = if (tv) 18.sp else 16.sp)
        if (active) {
            // progress is treated as a fraction: 0.42 draws 42 % of the bar and reads "42 %".
            LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            Text("Laddar ner ${(state.progress * 100).toInt()} %", fontSize = if (tv) 18.sp else 16.sp)
        }
        // Precedence: an unsupported SDK beats an active download, which beats a ready file, which
        // beats an available update.
        val label = when {
            !supported -> "Stöds inte på denna enhet"
            active -> "Laddar ner…"
            ready != null -> "Installera ${release.versionName}"
            update -> if (tv) "Uppdatera" else "Ladda ner uppdatering"
            else -> "Ladda ner APK"
        }
        FocusButton(
            label, enabled = supported && (state.active == null || active),
            click = { if (!active) if (ready != null) install(ready) else download(release) },
            modifier = actionModifier.then(if (tv && !detailButton) Modifier.fillMaxWidth() else Modifier),
            tv = tv,
            scrollOnFocus = scrollOnFocus,
            detailButton = detailButton
        )
    }
}

@Composable
fun FocusButton(
    label: String, enabled: Boolean, click: () -> Unit,
    modifier: Modifier = Modifier, tv: Boolean = false,
    scrollOnFocus: Boolean = true,
    detailButton: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Scrolls a button into view when the d-pad focuses it, so focus never sits on a button
    // outside the visible grid.
    LaunchedEffect(focused) {
        if (focused && scrollOnFocus) bringIntoViewRequester.bringIntoView()
    }
    Button(
        onClick = click, enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (focused) Color(0xFF245A88) else Panel,
            contentColor = if (focused) Color(0xFFF5F8FA) else Color(0xFFCBD5DF),
            disabledContainerColor = Panel, disabledContentColor = Color(0xFF9AABBA)
        ),
        modifier = modifier
            .bringIntoViewRequester(bringIntoViewRequester)
            .onFocusChanged { focused = it.isFocused }
            .border(if (focused) 2.dp else 0.dp, if (focused) Cyan else Color.Transparent, RoundedCornerShape(10.dp))
            .then(
                if (detailButton) Modifier.size(width = 220.dp, height = 48.dp)
                else Modifier.heightIn(min = if (tv) 60.dp else 52.dp)
            )
    ) {
        Text(label, fontSize = if (tv) 18.sp else 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun AppIcon(url: String?, name: String, tv: Boolean, size: Dp = if (tv) 96.dp else 72.dp) {
    // Starts at null and reloads whenever url changes, running iconBitmapLoader on the IO
    // dispatcher.
    val image by produceState<ImageBitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            iconBitmapLoader(url)
        }
    }
    Surface(Modifier.size(size), RoundedCornerShape(14.dp), Color(0xFF1C303D)) {
        // A null result falls back to the first character of the name, and an empty name shows
        // empty text.
        if (image != null) Image(image!!, contentDescription = "$name appikon", modifier = Modifier.padding(4.dp))
        else Box(contentAlignment = Alignment.Center) { Text(name.take(1), style = MaterialTheme.typography.headlineLarge, color = Mint) }
    }
}
