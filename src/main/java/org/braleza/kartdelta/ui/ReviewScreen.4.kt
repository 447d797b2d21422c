package org.braleza.kartdelta.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.SessionAnalysis
import org.braleza.kartdelta.core.ShareCards
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.Store

@Composable
private fun SessionBody(
    store: Store,
    track: Track,
    meta: SessionMeta,
    analysis: SessionAnalysis,
    onEditLines: () -> Unit,
) {
    val context = LocalContext.current
    // Index of the stint on show; survives configuration changes.
    var stintIndex by rememberSaveable { mutableStateOf(0) }
    // Falls back to the first stint when the saved index is past the end of the list.
    // analysis.stints must not be empty, because first() throws on an empty list.
    val summary = analysis.stints.getOrElse(stintIndex) { analysis.stints.first() }
    val overall = analysis.overall

    // Stint switcher (only when more than one).
    if (analysis.stints.size > 1) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            analysis.stints.forEachIndexed { i, s ->
                val on = i == stintIndex
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .background(
                            if (on) Kd.flag else Kd.paper,
                            androidx.compose.foundation.shape.RoundedCornerShape(3.dp),
                        )
                        .clickable { stintIndex = i }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Run ${s.stint}",
                        style = bodyStyle.copy(
                            color = if (on) Kd.board else Kd.ink,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }
        }
    }

    // Summary figures for the selected stint.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Summary("Best lap", formatLap(summary.bestLap?.timeMs), Kd.sheetPurple)
        // Qualy best and Race best appear only when that mode has a best time in this stint.
        summary.bestByMode[LapMode.QUALY]?.let { Summary("Qualy best", formatLap(it)) }
        summary.bestByMode[LapMode.RACE]?.let { Summary("Race best", formatLap(it)) }
        Summary("Best sectors", formatLap(summary.theoreticalBestMs))
        // Converts m/s to km/h and truncates toward zero. For example, 25.9 m/s × 3.6 = 93.24,
        // which shows as 93.
        Summary("Top speed", "${(summary.topSpeedMps * 3.6).toInt()}")
        Summary(
            "Spread",
            summary.consistencyMs
                ?.let { "%.2f".format(it / 1000.0) }
                ?: "–",
        )
    }
    Text(
        "Best sectors is your best time in each sector (between the split lines) added" +
            " together. Spread is how much your clean laps vary, in seconds. Laps marked" +
            " Q or R were qualy or race laps (volume down on the board); ⚑ marks a lap" +
            " you flagged with volume up.",
        style = smallStyle,
    )

    // Lap table with the laps flagged in this session.
    val flags = remember(meta.id) { store.lapFlags(meta.id) }
    LapTable(summary, track, flags)

    // Zone losses, when there are any.
    if (summary.zoneLosses.isNotEmpty()) ZoneTable(summary)

    // Lap comparison between two flying laps: by default the latest lap that is not
    // the best one, against the best lap.
    val laps = summary.laps.filter { it.kind == LapKind.FLYING }
    // Keyed on stintIndex, so both picks reset to their defaults whenever another stint is chosen.
    // The default for lapA is the latest flying lap that is not the best lap, else the first
    // flying lap.
    var lapA by remember(stintIndex) {
        mutableStateOf(laps.lastOrNull { it != summary.bestLap } ?: laps.firstOrNull())
    }
    // The default for lapB is the stint's best lap, or the first flying lap when there is no best
    // lap.
    var lapB by remember(stintIndex) {
        mutableStateOf(summary.bestLap ?: laps.firstOrNull())
    }
    // The comparison needs at least two flying laps. The null checks here are what the !! on the
    // lines below rely on.
    if (laps.size >= 2 && lapA != null && lapB != null) {
        Text("Compare laps", style = headingStyle)
        LapPicker("This lap", laps, lapA!!) { lapA = it }
        LapPicker("Against", laps, lapB!!) { lapB = it }
        LapComparison(lapA!!, lapB!!)
    }

    // Share card: rendered on demand and shown in a dialog.
    var card by remember { mutableStateOf<Bitmap?>(null) }
    // The date uses the device locale's medium format.
    val shareTitle = "${track.name} ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(meta.startedAtMs))}"
    if (summary.bestLap != null) {
        // Wrapping the lambda in remember keeps the same onClick across recompositions until one
        // of its keys changes. No card is shown when ShareCards.session returns null.
        PrimaryButton("Share card", modifier = Modifier.fillMaxWidth(), onClick = remember(meta, track, store, summary, context) { {
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(meta.startedAtMs))
            val model = ShareCards.session(track.name, date, store.driverName, meta.kartNumber, summary)
            if (model != null) {
                card = ShareCardRenderer.session(context, model, store.isPro())
            }
        } })
    }
    // The dialog stays up while card holds a bitmap, and dismissing it clears card.
    card?.let { ShareCardDialog(it, shareTitle, store.isPro()) { card = null } }

    // Making the best lap public asks for confirmation first.
    var confirmPublish by remember { mutableStateOf(false) }
    var publishNote by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    publishNote?.let { Text(it, style = bodyStyle) }
    // Actions: edit the lines and, when the session has a best lap, make it public or send it.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton("Edit lines", onClick = onEditLines)
        // Make public and Send best lap both work on the overall best lap, not on the selected
        // stint's best lap.
        if (overall?.bestLap != null) {
            SecondaryButton("Make public") { confirmPublish = true }
        }
        overall?.bestLap?.let { best ->
            SecondaryButton("Send best lap", onClick = remember(best, track, store, meta, context) { {
                sendBestLap(best, track, store, meta, context)
            } })
        }
    }
    // The publish dialog opens only while confirmPublish is set and there is an overall best lap.
    val lap = overall?.bestLap
    if (confirmPublish && lap != null) {
        AlertDialog(
            onDismissRequest = { confirmPublish = false },
            confirmButton = {
                // Publishing needs a driver name to show next to the lap.
                if (store.driverName.isNotBlank()) {
                    // The Publish button is left out when the driver name is blank, and the dialog
                    // text asks for a name instead. "Sending…" shows until publishLap reports back
                    // through the publishNote callback.
                    TextButton(onClick = {
                        confirmPublish = false
                        publishNote = "Sending…"
                        scope.launch { publishLap(store, lap, track, meta, publishNote = { publishNote = it }) }
                    }) { Text("Publish") }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmPublish = false }) { Text("Cancel") }
            },
            title = { Text("Make this lap public?") },
            text = {
                Text(
                    if (store.driverName.isBlank()) {
                        "Set your name in Settings first: it is shown next to the lap."
                    } else {
                        "Your name (${store.driverName}), this lap (${formatLap(lap.timeMs)}) and its line go on " +
                            "laps.example, where anyone can see and download it. It replaces your previous public lap on " +
                            "${track.name}. You can take it down from the track's Public laps."
                    },
                    style = bodyStyle,
                )
            },
            containerColor = Kd.paper,
        )
    }
}
