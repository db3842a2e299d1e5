/*
 * Renders one lazy grid cell by index, handing its app to AppCard with the shared state, TV flag
 * and download and install callbacks.
 */
package one.boozon.store

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import java.io.File

class AppGridItem(
    private val items: List<StoreApp>,
    private val state: StoreState,
    private val tv: Boolean,
    private val download: (Release) -> Unit,
    private val install: (File) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        AppCard(items[index], state, tv, download, install)
    }
}
