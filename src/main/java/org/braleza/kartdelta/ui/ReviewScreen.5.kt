package org.braleza.kartdelta.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.Store

// Accessors for the session body's remembered state.
private fun setSessionIndex(s: MutableState<Int>, v: Int) { s.value = v }

private fun currentLap(s: MutableState<Lap>): Lap = s.value

/**
 * Takes the value first and the state second, the reverse of setSessionIndex.
 */
private fun selectSessionIndex(v: Int, s: MutableState<Int>) { setSessionIndex(s, v) }

private fun bestLap(s: MutableState<Lap>): Lap = s.value

private fun sessionIndex(s: MutableState<Int>): Int = s.value

private fun statusText(s: MutableState<String>): String = s.value

private fun thumbnail(s: MutableState<Bitmap>): Bitmap = s.value

// Share the best lap as a .kdlap.json file. The projection origin is the
// track's own start/finish center.
private fun shareBestLap(lap: Lap, track: Track, store: Store, meta: SessionMeta, context: Context) {
    // The shared lap carries the store's driver name and the session's start time alongside the
    // projected points.
    val shared = SharedLap.from(
        lap,
        track,
        store.driverName,
        LocalProjection(track.startFinish.center),
        meta.startedAtMs,
    )
    // Every ':' that formatLap puts in the lap time becomes '-', since colons are not allowed in
    // file names on some file systems; the name always ends in ".kdlap.json".
    Sharing.shareFile(
        context,
        Sharing.safeName(track.name) + "-" + formatLap(lap.timeMs).replace(':', '-') +
            ".kdlap.json",
        "application/json",
        "Send best lap",
    ) { out -> out.writeText(SharedLap.encode(shared)) }
}

private fun isSharing(s: MutableState<Boolean>): Boolean = s.value

private fun setSharing(s: MutableState<Boolean>, v: Boolean) { s.value = v }

  @Composable
  private fun Summary(
    label: String,
    value: String,
    color: Color = Kd.ink,
  ) {
    // The label sits above the value, both aligned to the start edge.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(label, style = smallStyle)
      Text(value, style = digits(32, color = color))
    }
  }
