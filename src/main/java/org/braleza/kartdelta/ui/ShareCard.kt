/*
 * Shows a rendered share-card bitmap in a dialog. Share passes the original bitmap and the name to
 * ShareCardRenderer.share, while Close and any dialog dismissal both call onClose. Non-pro users
 * also see a note about the yellow band.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/** Shows a rendered share card with options to share or dismiss. */
@Composable
fun ShareCardDialog(bitmap: Bitmap, name: String, pro: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the bitmap, so the conversion reruns only when a different bitmap is passed, not on
    // every recomposition.
    val image = remember(bitmap) { bitmap.asImageBitmap() }
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth().background(Kd.paper).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The aspect ratio is width over height, so a 320dp-wide image is drawn 400dp tall.
            Image(image, "Share card", Modifier.fillMaxWidth().aspectRatio(0.8f))
            if (!pro) Text("Pro cards have no yellow band.", style = smallStyle)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Weight 1 gives Share all the row width that Close does not use.
                PrimaryButton("Share", Modifier.weight(1f), onClick = {
                    ShareCardRenderer.share(context, bitmap, name)
                })
                SecondaryButton("Close", onClick = onClose)
            }
        }
    }
}
