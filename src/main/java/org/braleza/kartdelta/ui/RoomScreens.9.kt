package org.braleza.kartdelta.ui

import android.content.Intent
import android.graphics.Bitmap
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.ResultsResponse
import org.braleza.kartdelta.session.Store

/**
 * Results screen for a room: loads the results, polls while the AI summary is pending,
 * and shows the summary, qualifying, lap chart, classification and share actions.
 */
@Composable
fun RoomResultsScreen(store: Store, code: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val api = remember { KdApi(store) }
    var resp by remember { mutableStateOf<ResultsResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var shareBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // This is null when no room JSON is stored for this code. The race name then falls back to
    // "race".
    val roomInfo = remember(code) { store.roomJson(code)?.let { api.decodeRoom(it) } }

    LaunchedEffect(code) {
        // Only a failure of this first load sets the error text. The screen then shows the error
        // instead of "Loading…".
        io { api.results(code) }.onSuccess { resp = it }.onFailure { error = it.friendly() }
        // Poll a few times while the summary is still pending; stop as soon as it is not.
        repeat(4) {
            // Checked before each wait, so polling ends as soon as a response is no longer
            // pending, or at once if the first load failed. There are at most four extra fetches
            // about five seconds apart. Poll failures are ignored and the last good response stays
            // shown.
            if (resp?.aiPending != true) return@LaunchedEffect
            delay(5000)
            io { api.results(code) }.onSuccess { resp = it }
        }
    }

    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Results", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val r = resp
            val res = r?.results
            // A response without results shows "No results yet." rather than the loading text.
            if (r == null || res == null) {
                Text(error ?: if (r == null) "Loading…" else "No results yet.", style = bodyStyle)
                return@Column
            }

            // Summary lines, marked when written by AI.
            Column(
                Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                r.summary.forEach { Text(it, style = bodyStyle) }
                if (r.summaryKind == "ai") Text("Written by AI from the measured times.", style = smallStyle)
            }

            if (!res.qualifying?.classification.isNullOrEmpty()) {
                Text("Qualifying", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    // This is non-null here because the condition above requires a non-empty
                    // qualifying classification.
                    val qualy = res.qualifying!!.classification
                    qualy.forEachIndexed { i, q ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("${q.pos}", Modifier.width(34.dp),
                                style = digits(20, color = Kd.ink))
                            Text(q.name, Modifier.weight(1f), style = bodyStyle)
                            // The first qualifying row, the pole time, is drawn in purple.
                            Text(q.bestLapMs.formatLap(),
                                style = digits(18, FontWeight.SemiBold,
                                    if (i == 0) Kd.sheetPurple else Kd.ink))
                        }
                    }
                }
            }

            // Only drawn once there are at least two laps to compare.
            if ((res.lapChart?.laps ?: 0) >= 2) {
                Text("Positions lap by lap", style = headingStyle)
                LapChartView(res)
            }

            Text("Classification", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                res.classification.forEachIndexed { i, c ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("${c.pos}", Modifier.width(34.dp),
                            style = digits(24, color = Kd.ink))
                        // Color swatch for this driver's slot.
                        Box(Modifier.size(10.dp, 22.dp).background(driverColor(res.slots[c.id])))
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(c.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                            Text(listOfNotNull(c.kart?.let { "kart $it" }, "${c.laps} laps")
                                .joinToString(", "), style = smallStyle)
                        }
                        // The order of these checks matters. Qualifying shows the gap to pole, the
                        // leader shows nothing, and a non-finisher shows "DNF" even if lapped. A
                        // gap of one lap or more shows laps, e.g. "+2L". Anything else shows the
                        // time gap. A missing value becomes an empty string.
                        val gap = when {
                            res.kind == "qualy" -> c.gapPoleMs?.let { "+" + it.formatLap() }
                            i == 0 -> ""
                            !c.finished -> "DNF"
                            (c.gap?.laps ?: 0) >= 1 -> "+${c.gap!!.laps}L"
                            else -> c.gap?.ms?.let { "+" + it.formatLap() }
                        } ?: ""
                        Column(horizontalAlignment = Alignment.End) {
                            Text(gap, style = digits(20, FontWeight.SemiBold, Kd.ink))
                            // Only the holder of the race's fastest lap gets purple.
                            Text(c.bestLapMs.formatLap(), style = digits(
                                16, FontWeight.SemiBold,
                                if (res.fastestLap?.id == c.id) Kd.sheetPurple else Kd.steel))
                        }
                    }
                }
            }

            // Share: a card built from your classification.
            val mine = res.classification.firstOrNull { it.id == r.you }
            // The card is offered only when the current user appears in the classification.
            if (mine != null) {
                PrimaryButton("Share card", Modifier.fillMaxWidth(), onClick = {
                    shareBitmap = shareCard(res, mine, roomInfo, ctx, store)
                })
                // Preview of the built card; dismissing it clears the bitmap.
                val card = shareBitmap
                // The preview stays open while the bitmap is set. Pressing share again rebuilds
                // and replaces it.
                card?.let { img ->
                    val raceName = roomInfo?.name ?: "race"
                    // The file name combines the race name and position, e.g. "race-p3" when no
                    // room name is known.
                    ShareCardDialog(img, "$raceName-p${mine.pos}", store.isPro(),
                        onDismiss = { shareBitmap = null })
                }
            }

            // Plain-text share: the first summary line and the watch link.
            if (r.watchUrl.isNotBlank()) SecondaryButton("Share the results", Modifier.fillMaxWidth(), onClick = {
                ctx.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, (r.summary.firstOrNull()?.let { "$it " } ?: "") + r.watchUrl),
                    "Share the results"))
            })

        }
    }
}
