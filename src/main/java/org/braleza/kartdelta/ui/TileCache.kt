/*
 * Serves map tiles as bitmaps from a 120-entry memory LRU, then from files in the app cache
 * directory, then over HTTP. get returns a cached bitmap or null at once, and starts one
 * background load per key. Loads run on the IO dispatcher, at most four at a time, and their
 * results are recorded on Main. A successful load bumps the observable revision, so composables
 * that read it redraw and ask again.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.braleza.kartdelta.core.readAtMost

internal class TileCache(context: Context, private val scope: CoroutineScope) {
    private val dir = File(context.cacheDir, "tiles")
    internal val memory = LruCache<String, ImageBitmap>(120)
    internal val pending = HashSet<String>()
    internal val failedAt = HashMap<String, Long>() // retry failed tiles after a while
    private val permits = Semaphore(4)
    private val revisionState = mutableIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        private set(value) { revisionState.intValue = value }

    fun get(source: MapSource, z: Int, x: Int, y: Int): ImageBitmap? {
        // For example, source id osm with z 3, x 4, y 2 gives osm/3-4-2. The same key is the cache
        // file path, so each source gets its own subdirectory.
        val key = "${source.id}/$z-$x-$y"
        memory.get(key)?.let { return it }
        val failed = failedAt[key]
        // A key that failed at time t returns null without a new request until 15 seconds after t.
        if (key in pending || (failed != null && System.currentTimeMillis() - failed < 15_000)) return null
        pending.add(key)
        scope.launch(Dispatchers.IO) {
            permits.acquire()
            val bmp = runCatching { load(source, key, z, x, y) }.getOrNull()
            // Because runCatching catches exceptions from load, a failed load cannot skip this
            // release.
            permits.release()
            launch(Dispatchers.Main) {
                // pending and failedAt are changed only here and in get, so get must also run on
                // Main.
                pending.remove(key)
                if (bmp != null) {
                    memory.put(key, bmp)
                    failedAt.remove(key)
                    revision++
                } else failedAt[key] = System.currentTimeMillis()
            }
        }
        return null
    }

    private fun load(source: MapSource, key: String, z: Int, x: Int, y: Int): ImageBitmap? {
        val file = File(dir, key)
        // A cached file that does not decode falls through to a fresh download.
        if (file.exists()) BitmapFactory.decodeFile(file.path)?.let { return it.asImageBitmap() }
        val url = source.url(z, x, y)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", "KartDelta/0.1 (Android)")
            connectTimeout = 8000
            readTimeout = 10000
        }
        return try {
            if (conn.responseCode != 200) return null
            val bytes = conn.inputStream.use { it.readAtMost(2_000_000) }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // The bytes are written only after they decode, so the disk holds only decodable
            // tiles.
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            bmp.asImageBitmap()
        } finally {
            conn.disconnect()
        }
    }
}
