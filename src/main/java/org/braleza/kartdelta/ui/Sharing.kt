package org.braleza.kartdelta.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File
import org.braleza.kartdelta.core.InvalidTrackException
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.readAtMost
import org.braleza.kartdelta.session.Store

/** Circuit transfer through the mobile share sheet. */
object Sharing {
    /** Writes a file to the app's cache and opens the share sheet. */
    fun shareFile(context: Context, fileName: String, mime: String, title: String, write: (File) -> Unit) {
        val file = shareTarget(context, fileName)
        write(file)
        // The file is fully written before it is handed over.
        shareWritten(context, file, mime, title)
    }

    /** Reserves a cache-file to stream into. */
    fun shareTarget(context: Context, fileName: String): File {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        return File(dir, fileName)
    }

    /** Hands an already-written file to the share sheet. */
    fun shareWritten(context: Context, file: File, mime: String, title: String) {
        // getUriForFile throws if no provider with this authority covers the file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, title))
    }

    /** A safe filename stem: lowercase letters, numbers, hyphens. */
    fun safeName(name: String): String =
        name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "track" }

    /** Largest file accepted for import. */
    private const val MAX_IMPORT_BYTES = 8 * 1024 * 1024

    /** Reads a track or a lap from a file the user picked, and imports it.
     *  A lap is recognised by its "kartDeltaLap" key. */
    fun import(context: Context, store: Store, uri: Uri): String = try {
        val bytes = context.contentResolver.openInputStream(uri)?.use {
            // Reading one byte past the limit tells a file of exactly 8,388,608 bytes apart from a
            // larger one.
            it.readAtMost(MAX_IMPORT_BYTES + 1)
        } ?: return "That file could not be opened."
        if (bytes.size > MAX_IMPORT_BYTES) throw InvalidTrackException("That file is too large to be a track.")
        // Decodes with the platform default charset.
        val text = String(bytes)
        // The key is matched with its quotes, as it appears in JSON; any other text is decoded as
        // a track.
        if ("\"kartDeltaLap\"" in text) store.importLap(SharedLap.decode(text))
        else store.importTrack(TrackCodec.decode(text))
    } catch (e: InvalidTrackException) {
        e.message ?: "That file could not be imported."
    } catch (e: Exception) { "That file could not be opened." }

    /** Decodes scanned QR text and imports it. */
    fun importQr(store: Store, text: String): String = try {
        store.importTrack(TrackCodec.decodeQr(text))
    } catch (e: InvalidTrackException) {
        e.message ?: "That QR code could not be read."
    }

    /** Renders a string as an in-app QR image. */
    fun qrImage(text: String, size: Int = 720): ImageBitmap {
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        // Pixel i maps to x = i % size, y = i / size; with size 720, i = 721 is (1, 1).
        val pixels = IntArray(size * size) { i ->
            if (matrix[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        // RGB_565 suffices because only black and white are drawn.
        val bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
        return bitmap.asImageBitmap()
    }
}
