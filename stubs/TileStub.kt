// Stands in for the map tile server EditorScreen draws from (tile.openstreetmap.org): every
// /z/x/y.png within the zoom's grid is a 256 × 256 PNG of one plain colour.
package org.braleza.kartdelta.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** [rgb] is the tile colour, 0xRRGGBB. */
class TileStub(rgb: Int = 0xE8E4D8) : StubHost() {
    private val png = plainPng(256, rgb)

    override fun handle(exchange: HttpExchange) {
        val (z, x, y) = Regex("""/(\d{1,2})/(\d+)/(\d+)\.png""").matchEntire(exchange.requestURI.path)
            ?.groupValues?.drop(1)?.map { it.toLong() } ?: listOf(-1L, 0L, 0L)
        // Zooms up to 22 get a tile here. The public OpenStreetMap tile server stops at zoom 19.
        if (z !in 0L..22L || x !in 0 until (1L shl z.toInt()) || y !in 0 until (1L shl z.toInt())) {
            return send(exchange, 404, "no such tile".toByteArray(), "text/plain")
        }
        send(exchange, 200, png, "image/png")
    }
}

/** An 8-bit RGB PNG of [size] × [size] pixels, all [rgb]: signature, IHDR, one IDAT, IEND. */
private fun plainPng(size: Int, rgb: Int): ByteArray {
    // Each row is filter type 0 (none) and then the pixels.
    val row = ByteArray(1 + size * 3) { i -> if (i == 0) 0 else (rgb shr (16 - 8 * ((i - 1) % 3))).toByte() }
    val pixels = ByteArrayOutputStream().also { out ->
        DeflaterOutputStream(out).use { z -> repeat(size) { z.write(row) } }
    }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    data.write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    // Width, height, bit depth 8, colour type 2 (RGB), compression, filter and interlace 0.
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", pixels)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
