package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.SessionAnalysis
import org.braleza.kartdelta.session.Store

@Composable
fun ReviewScreen(
    store: Store,
    sessionId: String,
    onBack: () -> Unit,
    go: (Screen) -> Unit,
    onDataChanged: () -> Unit,
) {
    // The load runs off the main thread and restarts whenever sessionId changes. A null value
    // means loading has not finished yet.
    val state = produceState<ReviewData?>(null, sessionId) {
        value = withContext(Dispatchers.Default) { loadReviewData(store, sessionId) }
    }
    // Deleting takes two taps: the first one arms the confirm button.
    var deleteArmed by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Kd.concrete),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title falls back to a generic label until the session metadata has loaded.
        TopBar(state.value?.meta?.trackName ?: "GPS recording", onBack)
        val data = state.value
        if (data == null) {
            Text("Loading session", modifier = Modifier.padding(18.dp), style = bodyStyle)
            // This leaves only the outer Column's lambda, so while loading the screen shows just
            // the top bar and this text.
            return@Column
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The date format follows the device locale, with a long date and a short time.
            val dateString = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                .format(Date(data.meta.startedAtMs))
            Text(dateString, style = smallStyle)
            KartRow(store, data.meta, onDataChanged)
            data.meta.roomCode?.let { code ->
                PrimaryButton(
                    text = "Race results",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { openRaceResults(go, code) },
                )
            }
            val analysis = data.analysis
            val track = data.track
            if (track != null && analysis != null) {
                // A track and analysis can still yield zero flying laps. In that case the body is
                // replaced by a hint and a way into the lap editor.
                if (analysis.laps.any { it.kind == LapKind.FLYING }) {
                    SessionBody(
                        store = store,
                        track = track,
                        meta = data.meta,
                        analysis = analysis,
                        onEditLaps = { openLapEditor(go, data, sessionId) },
                    )
                } else {
                    Text(
                        "No full laps were timed. Check the start/finish line position and direction.",
                        style = bodyStyle,
                    )
                    SecondaryButton("Edit lines", Modifier.fillMaxWidth()) {
                        openLapEditor(go, data, sessionId, fallback = true)
                    }
                }
            } else {
                Text(
                    "This recording has ${data.fixes.size} GPS points and no track yet.",
                    style = bodyStyle,
                )
                // The track builder is offered only when the recording has at least 10 GPS points.
                if (data.fixes.size >= 10) {
                    PrimaryButton(
                        text = "Make a track from this",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { openTrackBuilder(go, sessionId) },
                    )
                }
            }
            ExportRow(data, store)
            // Once armed, the confirm button stays until this screen leaves composition. Listeners
            // hear about the change before the screen closes.
            if (deleteArmed) {
                SecondaryButton("Confirm: delete this session", Modifier.fillMaxWidth(), Kd.loss) {
                    store.deleteSession(sessionId)
                    onDataChanged()
                    onBack()
                }
            } else {
                SecondaryButton("Delete session", Modifier.fillMaxWidth(), Kd.steel) { deleteArmed = true }
            }
        }
    }
}

@Composable
private fun SessionBody(
    store: Store,
    track: org.braleza.kartdelta.core.Track,
    meta: org.braleza.kartdelta.session.SessionMeta,
    analysis: SessionAnalysis,
    onEditLaps: () -> Unit,
) {
    // Keyed on session id and analysis, so a new session or a new analysis resets the baseline. It
    // starts at the first flying lap, or index 0 when none exists.
    var selectedComparisonLap by remember(meta.id, analysis) {
        mutableStateOf(analysis.laps.firstOrNull { it.kind == LapKind.FLYING }?.index ?: 0)
    }
    // Picking another baseline lap reruns the whole analysis against that lap.
    val comparisonAnalysis = remember(analysis, selectedComparisonLap) {
        analyzeSession(
            fixes = analysis.fixes,
            track = analysis.track,
            offsets = analysis.laps,
            kart = analysis.kart,
            comparisonStartIndex = selectedComparisonLap,
        )
    }
    val flyingLaps = comparisonAnalysis.laps.filter { it.kind == LapKind.FLYING }
    Text("${flyingLaps.size} timed laps", style = titleStyle)
    // Lap indexes start at zero, so index 0 is shown as "Lap 1".
    Text(
        "Baseline: Lap ${selectedComparisonLap + 1} in this session",
        style = smallStyle,
    )
    TrackCanvas(track = track, laps = comparisonAnalysis.laps, modifier = Modifier.fillMaxWidth())
    Text("Touch a point on the map to inspect that moment.", style = smallStyle)
    Text("Speed", style = labelStyle)
    SpeedDeltaPlot(
        speedCurve = comparisonAnalysis.speedCurve,
        deltaCurve = comparisonAnalysis.deltaCurve,
        showDelta = false,
        selection = null,
        onSelectionChange = {},
        modifier = Modifier.fillMaxWidth().height(230.dp),
    )
    // The lap chips, delta plot and edit button appear only when there is at least one flying lap.
    if (flyingLaps.isNotEmpty()) {
        Text("Lap times", style = labelStyle)
        Text(
            "Tapping a lap changes which lap future sessions compare against.",
            style = smallStyle,
        )
        LapChips(
            laps = comparisonAnalysis.laps,
            comparisonIndex = selectedComparisonLap,
            onSelect = { selectedComparisonLap = it },
            best = comparisonAnalysis.best?.index,
        )
        Text("Delta plot: how each lap paces differently through the corners.", style = bodyStyle)
        SpeedDeltaPlot(
            speedCurve = comparisonAnalysis.speedCurve,
            deltaCurve = comparisonAnalysis.deltaCurve,
            showDelta = true,
            selection = null,
            onSelectionChange = {},
            modifier = Modifier.fillMaxWidth().height(260.dp),
        )
        PrimaryButton("Edit lines", Modifier.fillMaxWidth(), onClick = onEditLaps)
    }
    // This uses the original analysis, not the baseline-adjusted one. A null result hides the
    // line.
    val change = drawOverallChange(store, analysis)
    if (change != null) {
        Spacer(Modifier.height(2.dp))
        Text(change, style = labelStyle)
    }
}
