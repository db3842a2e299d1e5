/*
 * Holds one shared composable lambda that the TV grid shows as its empty-list message.
 */
package one.boozon.store

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    val emptyListMessage: @Composable LazyGridItemScope.() -> Unit = {
        Text("Inga appar att visa. Uppdatera listan för att försöka igen.")
    }
}
