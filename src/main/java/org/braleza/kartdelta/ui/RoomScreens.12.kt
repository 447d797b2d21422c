package org.braleza.kartdelta.ui

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
private fun LiveMap(url: String, modifier: Modifier = Modifier) {
    // The query is recomputed only when url changes. Parameters are appended even if already
    // present, so "…/m?z=3" becomes "…/m?z=3&embed=1&lang=en".
    val targetUrl = remember(url) {
        val parsed = Uri.parse(url)
        parsed.buildUpon()
            .appendQueryParameter("embed", "1")
            .appendQueryParameter("lang", "en")
            .build()
            .toString()
    }
    Box(
        modifier = modifier
            .background(Kd.paper)
            .border(1.dp, Kd.rule)
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(android.graphics.Color.rgb(17, 18, 20))
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    webViewClient = object : WebViewClient() {}
                    // The factory runs once per view, and there is no update block, so a later url
                    // change does not reload this WebView.
                    loadUrl(targetUrl)
                }
            },
            modifier = Modifier.matchParentSize(),
            onRelease = { webView -> webView.destroy() }
        )
        // Overlay that takes the pointer input over the map
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    // The loop awaits every event for as long as this box is composed and consumes
                    // none. It sits above the WebView as a hit target, so touches land on it
                    // rather than the map.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                }
        )
    }
}

/**
 * The index is 1-based, so index 1 sits at topY. With topY=10, spacing=20 and index=3, y is 50.
 */
private fun lapChartY(topY: Float, verticalSpacing: Float, index: Int): Float =
    topY + (index - 1) * verticalSpacing
