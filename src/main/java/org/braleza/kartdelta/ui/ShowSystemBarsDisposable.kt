/*
 * Shows the system bars again through the insets controller when the Compose effect is disposed,
 * so they reappear after it leaves.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ShowSystemBarsDisposable(
    private val bars: WindowInsetsControllerCompat,
) : DisposableEffectResult {
    override fun dispose() {
        bars.show(WindowInsetsCompat.Type.systemBars())
    }
}
