package org.braleza.kartdelta.session

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.braleza.kartdelta.core.RawFix

/**
 * Log bruto da corrida: UMA linha por fix que chegou do GPS (ver
 * RawFix.toLogLine). Append-only numa HandlerThread, com I/O fora da main.
 * Durabilidade: flush por fix + sync a cada ~5s.
 */
class FixLogWriter(file: File) {

    private val thread = HandlerThread("fix-log").apply { start() }
    private val handler = Handler(thread.looper)
    private val stream = FileOutputStream(file, true)
    private val writer = stream.bufferedWriter()
    // Lido/escrito só na HandlerThread.
    private var lastSync = SystemClock.elapsedRealtime()

    fun append(fix: RawFix) {
        val line = fix.toLogLine()
        handler.post {
            // A failed write is swallowed; later fixes still try.
            runCatching {
                writer.write(line)
                writer.newLine()
                // Flush each line to the OS; fsync below runs at most every 5 s.
                writer.flush()
                val now = SystemClock.elapsedRealtime()
                if (now - lastSync > 5_000) {
                    stream.fd.sync()
                    lastSync = now
                }
            }
        }
    }

    /**
     * Drena o que já foi postado, fecha com fsync. Bloqueia até ~2s.
     */
    fun close() {
        val done = CountDownLatch(1)
        handler.post {
            runCatching {
                writer.flush()
                stream.fd.sync()
                writer.close()
            }
            // Counted down outside runCatching, so close() is released even when closing fails.
            done.countDown()
            thread.quitSafely()
        }
        // Returns after 2 s at most, even if the queue has not drained.
        done.await(2, TimeUnit.SECONDS)
    }
}
