/*
 * Shows live GPS quality. While enabled, a phone GPS source is started and feeds a GpsMonitor, and
 * a polling loop copies the monitor's stats into state every half second for the readout. Both
 * effects are keyed on enabled, so granting or losing permission reruns them. The status row maps
 * the monitor's state to a coloured light, and the table formats each figure, showing a dash where
 * a value is unknown.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.braleza.kartdelta.gps.GpsMonitor
import org.braleza.kartdelta.gps.GpsState
import org.braleza.kartdelta.gps.GpsStats
import org.braleza.kartdelta.gps.PhoneGpsSource

/** A live look at the phone's GPS: rate, accuracy, satellites and clock jitter. */
@Composable
fun ProbeScreen(enabled: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so the collected fixes and stats persist across recompositions and effect
    // restarts.
    val monitor = remember { GpsMonitor() }
    var stats by remember { mutableStateOf(monitor.stats()) }

    // The phone's GPS runs only while this screen shows and location is granted.
    DisposableEffect(enabled) {
        // No source is created without permission; ProbeGpsDisposable receives whichever value
        // results, null included, as this effect's dispose handle.
        val source = if (enabled) PhoneGpsSource(context).also { it.start(GpsMonitorAdder(monitor)) } else null
        ProbeGpsDisposable(source)
    }
    // GpsMonitor is read, not observed: twice a second is enough for the readout.
    LaunchedEffect(enabled) {
        // Not started when disabled, so stats keeps its last value; the loop ends when the effect
        // is cancelled by a key change or by leaving the screen.
        while (enabled && isActive) {
            stats = monitor.stats()
            delay(500)
        }
    }

    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("GPS check", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // return@Column ends the column's content early, so only this line shows.
            if (!enabled) {
                Text("Location permission is needed to read the GPS.", style = bodyStyle)
                return@Column
            }
            Text(
                "Ready means a fix in the last 3 s, accuracy within 8 m and at least 0.8 fixes " +
                    "a second.",
                style = smallStyle,
            )
            StatusRow(stats)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                // The formats use the default locale, so some devices show a decimal comma. A rate
                // of 4.96 shows as 5.0 Hz, and unknown accuracy, satellites or age show a dash.
                val rows = listOf(
                    "Rate" to "%.1f Hz".format(stats.hz),
                    "Accuracy" to (stats.accuracyM?.let { "%.1f m".format(it) } ?: "–"),
                    "Satellites" to (stats.satellites?.toString() ?: "–"),
                    "Last fix" to (stats.ageMs?.let { "$it ms ago" } ?: "–"),
                    "Fixes (last 15 s)" to stats.fixes.toString(),
                    "Phone clock jitter" to "%.1f ms".format(stats.deviceClockJitterMs),
                    "GNSS clock jitter" to "%.1f ms".format(stats.gnssClockJitterMs),
                )
                rows.forEachIndexed { i, (label, value) ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(label, Modifier.weight(1f), style = bodyStyle)
                        Text(value, style = digits(22, FontWeight.SemiBold, Kd.ink))
                    }
                }
            }
        }
    }
}

/** The monitor's verdict, with its light. */
@Composable
private fun StatusRow(stats: GpsStats) {
    // The when covers all three states with no else, so a new GpsState value would stop this from
    // compiling.
    val (light, words) = when (stats.state) {
        GpsState.READY -> Kd.gain to "Ready"
        GpsState.WEAK -> Kd.flag to "Weak"
        GpsState.SEARCHING -> Kd.loss to "Searching"
    }
    Row(
        Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(18.dp).background(light, CircleShape))
        Text(words, style = titleStyle)
    }
}
