/*
 * Stops the phone GPS source when the Compose effect is disposed; a null source does nothing.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.DisposableEffectResult
import org.braleza.kartdelta.gps.PhoneGpsSource

class ProbeGpsDisposable(
    private val source: PhoneGpsSource?,
) : DisposableEffectResult {
    override fun dispose() {
        source?.stop()
    }
}
