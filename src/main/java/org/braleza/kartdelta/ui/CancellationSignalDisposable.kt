package org.braleza.kartdelta.ui

import android.os.CancellationSignal

import androidx.compose.runtime.DisposableEffectResult

/** Cancels a pending [CancellationSignal] when the effect is disposed. */
class CancellationSignalDisposable(
    private val signal: CancellationSignal?,
) : DisposableEffectResult {
    /**
     * With a null signal there is nothing to cancel, so disposal does nothing.
     */
    override fun dispose() {
        signal?.cancel()
    }
}
