/*
 * Fetches an icon over a connection from secureConnection and decodes it into a Compose bitmap,
 * returning null when no URL is given or anything fails.
 */
package one.boozon.store

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection

private class IconBitmapLoader(private val url: String?) {
    fun load(): ImageBitmap? {
        val value = url ?: return null
        // Any thrown error, including a failed status check, becomes null.
        return runCatching {
            val connection = secureConnection(value)
            try {
                check(connection.responseCode == HttpURLConnection.HTTP_OK)
                connection.inputStream.use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }
}

fun iconBitmapLoader(url: String?): ImageBitmap? = IconBitmapLoader(url).load()
