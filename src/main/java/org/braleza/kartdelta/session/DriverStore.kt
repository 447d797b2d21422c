package org.braleza.kartdelta.session

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.serialization.json.Json

/** Ficha do piloto em prefs + a foto num arquivo. */
object DriverStore {
    /**
     * Unknown keys are skipped on read, and defaults such as the helmet colours are always
     * written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun prefs(context: Context) = context.getSharedPreferences("driver", Context.MODE_PRIVATE)

    /**
     * A missing or unparseable entry falls back to the default profile instead of failing.
     */
    fun profile(context: Context): DriverProfile =
        prefs(context).getString("driverProfile", null)
            ?.let { runCatching { json.decodeFromString<DriverProfile>(it) }.getOrNull() }
            ?: DriverProfile()

    fun save(context: Context, profile: DriverProfile) =
        prefs(context).edit()
            .putString("driverProfile", json.encodeToString(DriverProfile.serializer(), profile)).apply()

    fun photoFile(context: Context) = File(File(context.filesDir, "driver"), "photo.jpg")

    /** Reduz a imagem já no decoder (amostragem em potência de 2) e grava
     *  um JPEG com o lado maior de no máximo 512px por cima da foto atual. */
    fun setPhoto(context: Context, uri: Uri): Boolean {
        return runCatching {
            // 1) lê só as dimensões
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var sample = 1
            // Halves the decode until one more halving would drop the longer side below 512. A
            // 4000px side gives 4, decoding about 1000px. If the bounds read fails, the loop
            // doesn't run and the sample stays 1.
            while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= 512) sample *= 2
            // 2) decodifica já reduzido
            val orig = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: return false
            // 3) quadrada não — só encolhe até o lado maior caber em 512
            val scale = 512f / max(orig.width, orig.height)
            // Images already within 512px are kept as is, never enlarged.
            val scaled = if (scale < 1f)
                Bitmap.createScaledBitmap(orig, (orig.width * scale).toInt(), (orig.height * scale).toInt(), true)
            else orig
            val out = photoFile(context)
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }.isSuccess
    }

    fun removePhoto(context: Context) {
        photoFile(context).delete()
    }
}
