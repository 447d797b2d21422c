/*
 * Composable save button. On click it checks that the track has a name and a start/finish line,
 * builds a Track from the current edit state and passes it to the store. Each problem is written
 * into the error state instead of being thrown, and onDone runs only after a successful save.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.braleza.kartdelta.core.GeoPoint
import org.braleza.kartdelta.core.InvalidTrackException
import org.braleza.kartdelta.core.TimingLine
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.Store

/** Persists the track (a fresh id for a new one, the loaded id to overwrite). */
@Composable
private fun SaveButton(
    startFinish: MutableState<TimingLine?>,
    name: MutableState<String>,
    store: Store,
    existing: Track?,
    splits: SnapshotStateList<TimingLine>,
    outline: List<GeoPoint>,
    onDone: () -> Unit,
    error: MutableState<String?>,
) {
    // The click lambda reads each state's value when it runs, so it saves the latest edits even
    // though it is remembered across recompositions.
    val onClick = remember(startFinish, name, store, existing, splits, outline, onDone) {
        {
            val sf = startFinish.value
            when {
                // The name is checked first, so a track with neither a name nor a start/finish
                // line shows only the name message.
                name.value.isBlank() -> error.value = "Name the track to save it."
                sf == null -> error.value = "Add the start/finish line first."
                else -> try {
                    // Reusing the loaded track's id makes the save overwrite that track. A new
                    // track gets a random UUID. toList saves a plain copy of the splits as they
                    // are at click time.
                    store.saveTrack(
                        Track(
                            id = existing?.id ?: UUID.randomUUID().toString(),
                            name = name.value.trim(),
                            startFinish = sf,
                            splits = splits.toList(),
                            outline = outline,
                            updatedAtMs = System.currentTimeMillis(),
                        ),
                    )
                    onDone()
                } catch (e: InvalidTrackException) {
                    // Only InvalidTrackException is shown to the user, and onDone is skipped. Any
                    // other exception leaves the click handler.
                    error.value = e.message
                }
            }
            // Ends the lambda with Unit, so it is a () -> Unit for clickable, whatever the when
            // yields.
            Unit
        }
    }
    // The 46 dp minimum height keeps the tap target tall even though the label is short.
    Box(
        modifier = Modifier
            .heightIn(min = 46.dp)
            .background(Kd.blueFlag, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "Save",
            style = bodyStyle.copy(color = Kd.board, fontWeight = FontWeight.SemiBold),
        )
    }
}
