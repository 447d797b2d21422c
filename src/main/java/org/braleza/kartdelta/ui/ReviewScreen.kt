/*
 * Shows one recorded session and lets the driver act on it. ReviewScreen loads a ReviewData off
 * the main thread, keyed on the session id. It then picks one of three bodies: the full analysis,
 * a prompt to fix the start/finish lines, or an offer to build a track from the raw fixes.
 * SessionBody feeds the selected stint's summary to the lap table, zone table and lap comparison.
 * Within LapComparison, one cursor index drives both DeltaChart and TrackHeat. The export, share
 * and publish actions pass files or state to Sharing, ShareCardRenderer and publishLapNote.
 */
package org.braleza.kartdelta.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.braleza.kartdelta.core.ComparePoint
import kotlin.math.abs
import kotlin.math.max
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.SessionAnalysis
import org.braleza.kartdelta.session.Store
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import org.braleza.kartdelta.session.SessionMeta
import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.ShareCards
import org.braleza.kartdelta.core.Track
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.SharedLap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import org.braleza.kartdelta.core.StintSummary
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.TextStyle
import org.braleza.kartdelta.core.zoneName
import org.braleza.kartdelta.core.MiniSectorLayout
import org.braleza.kartdelta.core.ReferenceLap
import org.braleza.kartdelta.core.compareLaps
import org.braleza.kartdelta.core.miniSectorTimes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Locale
import java.util.zip.GZIPOutputStream
import org.braleza.kartdelta.core.MotionSample
import org.braleza.kartdelta.core.RawFix

// Draws the time-difference chart with its tap and drag cursor and its axis labels.
@Composable
private fun DeltaChart(points: List<ComparePoint>, selected: Int?, onCursor: (Int) -> Unit) {
    // The chart's x axis runs from 0 to the last point's distance. Callers must pass a non-empty
    // list, and LapComparison only gets here with at least three points.
    val length = points.last().distanceM
    // The y range is the largest absolute delta in seconds plus 15% headroom, with a floor of 0.2
    // s. For example, a worst delta of 800 ms gives 0.92 s, while a worst of 100 ms gives 0.115 s,
    // which is raised to 0.2 s.
    val maxSeconds = max(0.2, points.maxOf { abs(it.deltaMs) } / 1000.0 * 1.15)
    // Screen readers hear the final delta, because the plotted line cannot be read aloud.
    val description = "Time difference by track position. Finishes at " +
        "${formatDelta(points.last().deltaMs.toLong())} seconds."
    Box(Modifier.fillMaxWidth().height(180.dp)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .semantics { contentDescription = description }
                .pointerInput(points) {
                    // A tap's x position, as a fraction of the width, is scaled to a distance
                    // along the lap, and the nearest sample becomes the cursor.
                    detectTapGestures { offset ->
                        onCursor(nearestIndex(points, offset.x / size.width * length))
                    }
                }
                .pointerInput(points) {
                    // A drag keeps reporting positions after the finger leaves the canvas, which
                    // is why the fraction is clamped to 0..1 before it is scaled.
                    detectDragGestures { change, _ ->
                        val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                        onCursor(nearestIndex(points, fraction * length))
                    }
                }
        ) { drawDeltaChart(points, selected, length, maxSeconds, this) }
        // The top edge is +maxSeconds, because drawDeltaChart plots positive deltas (this lap
        // behind) upward.
        Text(
            "+${"%.1f".format(maxSeconds)} s",
            modifier = Modifier.align(Alignment.TopStart).padding(start = 3.dp, top = 3.dp),
            style = smallStyle
        )
        // The bottom label uses a true minus sign, matching how ZoneTable prints negative values.
        Text(
            "−${"%.1f".format(maxSeconds)} s",
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 3.dp, bottom = 3.dp),
            style = smallStyle
        )
        // The lap length in whole metres is truncated, so 412.9 becomes 412.
        Text(
            "${length.toInt()} m",
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 3.dp, bottom = 3.dp),
            style = smallStyle
        )
    }
}

/**
 * Owns navigation and deletion for one session id. It hands the loaded meta, track, analysis and
 * fixes down to the other composables in this file.
 */
@Composable
fun ReviewScreen(
    store: Store,
    sessionId: String,
    onBack: () -> Unit,
    go: (Screen) -> Unit,
    onDataChanged: () -> Unit,
) {
    // This flag is keyed on sessionId, so opening another session resets it. A null value then
    // reads as "Loading" rather than "no longer exists".
    var loaded by remember(sessionId) { mutableStateOf(false) }
    // The initial value is null. The load reruns only when sessionId changes, and it runs on the
    // Default dispatcher so the UI thread is not blocked.
    val state = produceState<ReviewData?>(null, sessionId) {
        value = withContext(Dispatchers.Default) { loadReviewData(store, sessionId) }
        // Setting the flag after the value is assigned tells a finished load that returned null
        // apart from one still in progress.
        loaded = true // a null value now means the session is gone
    }
    // Deleting takes two taps: the first one arms the confirm button.
    var deleteArmed by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(Kd.concrete),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title falls back to the generic label while loading and for recordings without a
        // track name.
        TopBar(state.value?.meta?.trackName ?: "GPS recording", onBack)
        val data = state.value
        // This one null check covers both the loading state and a deleted session. The wording
        // depends on the loaded flag.
        if (data == null) {
            Text(if (loaded) "This session no longer exists." else "Loading session", modifier = Modifier.padding(18.dp), style = bodyStyle)
            // Only the Column's lambda returns here, so the top bar stays visible above the
            // message.
            return@Column
        }

        // weight(1f) gives the scrolling content the height left under the top bar. Without it,
        // verticalScroll inside the outer Column would get unbounded height.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The date is formatted in the device's default locale: a long date with a short time.
            val dateString = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                .format(Date(data.meta.startedAtMs))
            Text(dateString, style = smallStyle)
            KartRow(store, data.meta, onDataChanged)
            // The race results entry appears only for sessions that carry a room code.
            data.meta.roomCode?.let { code ->
                PrimaryButton(
                    text = "Race results",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { openRaceResults(go, code) },
                )
            }
            val analysis = data.analysis
            val track = data.track
            // Both a track and an analysis are needed for lap timing. Without them the screen
            // treats the data as a raw recording.
            if (track != null && analysis != null) {
                // At least one flying lap is needed for the full body. Start and in laps alone
                // show the line-editing hint instead.
                if (analysis.laps.any { it.kind == LapKind.FLYING }) {
                    SessionBody(
                        store = store,
                        track = track,
                        meta = data.meta,
                        analysis = analysis,
                        onEditLines = { openLapEditor(go, data, sessionId) },
                    )
                } else {
                    Text(
                        "No full laps were timed. Check the start/finish line position and direction.",
                        style = bodyStyle,
                    )
                    // This path opens the same lap editor as the Edit lines action inside
                    // SessionBody.
                    SecondaryButton("Edit lines", Modifier.fillMaxWidth()) {
                        openLapEditor(go, data, sessionId, fallback = true)
                    }
                }
            } else {
                Text(
                    "This recording has ${data.fixes.size} GPS points and no track yet.",
                    style = bodyStyle,
                )
                // Recordings with fewer than 10 fixes get no track builder button, only the count.
                if (data.fixes.size >= 10) {
                    PrimaryButton(
                        text = "Make a track from this",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { openTrackBuilder(go, sessionId) },
                    )
                }
            }
            // Export is offered in all three cases, because GPX and raw GPS need only the fixes.
            ExportRow(data, store)
            // The confirm button replaces the delete button once armed. Nothing disarms it short
            // of leaving the composition.
            if (deleteArmed) {
                SecondaryButton("Confirm: delete this session", Modifier.fillMaxWidth(), Kd.loss) {
                    // The store deletes first, then listeners are told the data changed, then the
                    // screen navigates back. The previous screen therefore sees the session gone.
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
private fun KartRow(store: Store, meta: SessionMeta, onSaved: () -> Unit) {
    // The local kart number is keyed on the session id and saveable, so a half-typed edit survives
    // rotation but not a switch to another session.
    var number by rememberSaveable(meta.id) { mutableStateOf(meta.kartNumber.orEmpty()) }
    var editing by rememberSaveable(meta.id) { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (editing) {
            OutlinedTextField(
                number,
                // Kart numbers keep only letters and digits, at most 6 of them.
                { number = it.filter(Character::isLetterOrDigit).take(6) },
                label = { Text("Kart #") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.width(170.dp),
            )
            // Saving re-reads the stored session and falls back to meta if none is stored, then
            // replaces only the kart number. A blank entry is stored as null, so clearing "12"
            // removes the number.
            SecondaryButton("Save", onClick = {
                store.saveSession((store.session(meta.id) ?: meta).copy(kartNumber = number.ifBlank { null }))
                editing = false
                onSaved()
            })
        } else {
            // The label shows the local edit state, so it reflects a saved number at once, without
            // waiting for a reload.
            Text(if (number.isBlank()) "No kart number" else "Kart $number", style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
            SecondaryButton(if (number.isBlank()) "Add kart" else "Change", onClick = { editing = true })
        }
    }
}

@Composable
private fun SessionBody(
    store: Store,
    track: Track,
    meta: SessionMeta,
    analysis: SessionAnalysis,
    onEditLines: () -> Unit,
) {
    // The Android context is captured here because the share card renderer and the share intent
    // need it inside click lambdas.
    val context = LocalContext.current
    // Index of the stint on show; survives configuration changes.
    var stintIndex by rememberSaveable { mutableStateOf(0) }
    // If the saved index is past the end of this session's stints, the first stint is shown
    // instead.
    val summary = analysis.stints.getOrElse(stintIndex) { analysis.stints.first() }
    // The overall figures span every stint. Publishing and sending use the overall best lap, not
    // the best of the stint on show.
    val overall = analysis.overall

    // Stint switcher (only when more than one).
    if (analysis.stints.size > 1) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip shows the stint's own number, and tapping it stores the chip's position in
            // the list.
            analysis.stints.forEachIndexed { i, s ->
                val on = i == stintIndex
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .background(
                            if (on) Kd.flag else Kd.paper,
                            RoundedCornerShape(3.dp),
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
        // The best lap is drawn in the same purple that marks the best row and best sectors in the
        // lap table.
        Summary("Best lap", formatLap(summary.bestLap?.timeMs), Kd.sheetPurple)
        // Mode bests are shown only for modes that produced a time, so a practice-only stint shows
        // neither.
        summary.bestByMode[LapMode.QUALY]?.let { Summary("Qualy best", formatLap(it)) }
        summary.bestByMode[LapMode.RACE]?.let { Summary("Race best", formatLap(it)) }
        Summary("Best sectors", formatLap(summary.theoreticalBestMs))
        // Top speed converts m/s to km/h and truncates, so 27.5 m/s shows as 99.
        Summary("Top speed", "${(summary.topSpeedMps * 3.6).toInt()}")
        // Consistency is shown in seconds with two decimals, for example 430 ms as 0.43, and as a
        // dash when the summary has none.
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
    // Flag times are read from the store once per session id, then checked against each lap's
    // start..end nanosecond range.
    LapTable(summary, track, flags)

    // Zone losses, when there are any.
    if (summary.zoneLosses.isNotEmpty()) ZoneTable(summary)

    // Lap comparison between two flying laps: by default the latest lap that is not
    // the best one, against the best lap.
    val laps = summary.laps.filter { it.kind == LapKind.FLYING }
    // Both selections are keyed on stintIndex, so switching stints resets them. With flying laps
    // 2, 3 and 4 and best lap 3, lapA starts as 4 and lapB as 3.
    var lapA by remember(stintIndex) {
        mutableStateOf(laps.lastOrNull { it != summary.bestLap } ?: laps.firstOrNull())
    }
    // If no best lap is set, lapB falls back to the first flying lap, which can match lapA's
    // fallback.
    var lapB by remember(stintIndex) {
        mutableStateOf(summary.bestLap ?: laps.firstOrNull())
    }
    // Two flying laps are needed for a comparison. lapA and lapB are delegated properties, so
    // Kotlin cannot smart-cast them, which is why the !! follow the null checks.
    if (laps.size >= 2 && lapA != null && lapB != null) {
        Text("Compare laps", style = headingStyle)
        LapPicker("This lap", laps, lapA!!) { lapA = it }
        LapPicker("Against", laps, lapB!!) { lapB = it }
        LapComparison(lapA!!, lapB!!)
    }

    // Share card: rendered on demand and shown in a dialog.
    var card by remember { mutableStateOf<Bitmap?>(null) }
    // The dialog title uses the same medium date format as the card.
    val shareTitle = "${track.name} ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(meta.startedAtMs))}"
    if (summary.bestLap != null) {
        // The click lambda is remembered with its inputs as keys, so it keeps one instance until
        // meta, track, store, summary or context changes. The bitmap is rendered synchronously
        // when tapped.
        PrimaryButton("Share card", modifier = Modifier.fillMaxWidth(), onClick = remember(meta, track, store, summary, context) { {
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(meta.startedAtMs))
            val model = ShareCards.session(track.name, date, store.driverName, meta.kartNumber, summary)
            // ShareCards.session can return null, and in that case no card is shown.
            if (model != null) {
                card = ShareCardRenderer.session(context, model, store.isPro)
            }
        } })
    }
    // The dialog stays up while a bitmap is held, and dismissing it clears the bitmap.
    card?.let { ShareCardDialog(it, shareTitle, store.isPro) { card = null } }

    // Making the best lap public asks for confirmation first.
    var confirmPublish by remember { mutableStateOf(false) }
    // The MutableState object itself is kept so that publishLapNote, which runs in a coroutine,
    // can write status text into it after the dialog closes.
    val publishNoteState = remember { mutableStateOf<String?>(null) }
    // This delegate reads and writes that same state, so status set by either side shows in the
    // note line.
    var publishNote by publishNoteState
    // The scope belongs to this composition, so a publish still running is cancelled if
    // SessionBody leaves the screen.
    val scope = rememberCoroutineScope()
    // The note shows "Sending…" and then whatever publishLapNote writes.
    publishNote?.let { Text(it, style = bodyStyle) }
    // Actions: edit the lines and, when the session has a best lap, make it public or send it.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Edit lines is always offered here, even when the best lap can be published.
        SecondaryButton("Edit lines", onClick = onEditLines)
        // Make public only opens the confirmation dialog. Nothing is sent until Publish is tapped.
        if (overall?.bestLap != null) {
            SecondaryButton("Make public") { confirmPublish = true }
        }
        overall?.bestLap?.let { best ->
            SecondaryButton("Send best lap", onClick = remember(best, track, store, meta, context) { {
                shareBestLap(best, track, store, meta, context)
            } })
        }
    }
    // The lap is captured from overall once, so the dialog text and the publish call refer to the
    // same lap.
    val lap = overall?.bestLap
    // The dialog needs both the armed flag and a best lap. Losing the lap hides the dialog even if
    // it is armed.
    if (confirmPublish && lap != null) {
        AlertDialog(
            onDismissRequest = { confirmPublish = false },
            confirmButton = {
                // Publishing needs a driver name to show next to the lap.
                if (store.driverName.isNotBlank()) {
                    // Tapping Publish closes the dialog, shows "Sending…", and only then launches
                    // the upload. The note is visible before any network work starts.
                    TextButton(onClick = {
                        confirmPublish = false
                        publishNote = "Sending…"
                        scope.launch { publishLapNote(store, lap, track, meta, publishNoteState) }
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

// Accessors for the session body's remembered state.
private fun setSessionIndex(s: MutableState<Int>, v: Int) { s.value = v }

private fun currentLap(s: MutableState<Lap>): Lap = s.value

/**
 * This takes the value first and the state second, the reverse order of setSessionIndex.
 */
private fun selectSessionIndex(v: Int, s: MutableState<Int>) { setSessionIndex(s, v) }

private fun bestLap(s: MutableState<Lap>): Lap = s.value

private fun sessionIndex(s: MutableState<Int>): Int = s.value

private fun statusText(s: MutableState<String>): String = s.value

private fun thumbnail(s: MutableState<Bitmap>): Bitmap = s.value

// Share the best lap as a .kdlap.json file. The projection origin is the
// track's own start/finish center.
private fun shareBestLap(lap: Lap, track: Track, store: Store, meta: SessionMeta, context: Context) {
    // The lap is packed with the driver name and session start time. Positions are projected
    // around the start/finish line's center.
    val shared = SharedLap.from(
        lap,
        track,
        store.driverName,
        LocalProjection(track.startFinish.center),
        meta.startedAtMs,
    )
    // The file name is the sanitised track name plus the lap time, with colons turned into
    // hyphens. The body writes the encoded JSON into the file that Sharing provides.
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

  /**
   * Draws a small label over a large digit value. Only the best lap figure passes a colour other
   * than ink.
   */
  @Composable
  private fun Summary(
    label: String,
    value: String,
    color: Color = Kd.ink,
  ) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(label, style = smallStyle)
      Text(value, style = digits(32, color = color))
    }
  }

/**
 * These are fixed column widths. LapTable adds them up, plus 20 dp for the row's horizontal
 * padding, to size each hairline so it spans a full row.
 */
private val LapColumn: Dp = 96.dp

private val TimeColumn: Dp = 108.dp

private val SplitColumn: Dp = 78.dp

private val SpeedColumn: Dp = 60.dp

/** One row per lap; rows that contain a flag time get a flag.
 *  Wrapped in a horizontal scroll. */
@Composable
private fun LapTable(summary: StintSummary, track: Track, flagTimes: List<Long>) {
    // The splits divide a lap into one more sector than there are splits. Two splits give S1 to
    // S3. With no splits there is one sector, and its column is hidden.
    val sectorCount = track.splits.size + 1
    // One scroll state on the whole column makes the header and every row scroll sideways
    // together.
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Kd.paper)
            .horizontalScroll(scroll)
    ) {
        // Header
        Row(Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
            Cell("Lap", LapColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold), TextAlign.Start)
            Cell("Time", TimeColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold))
            // Sector headers appear only when there are at least two sectors, matching the cells
            // in each row.
            if (sectorCount > 1) repeat(sectorCount) { i ->
                Cell("S${i + 1}", SplitColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold))
            }
            Cell("km/h", SpeedColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold))
        }
        // Every lap in the stint is listed, including start, in and suspect laps.
        summary.laps.forEach { lap ->
            // A hairline rule above each row.
            Box(Modifier.height(1.dp).width(LapColumn + TimeColumn + SpeedColumn + (if (sectorCount > 1) SplitColumn * sectorCount else 0.dp) + 20.dp).background(Kd.rule))
            // The best row is found by equality with the stint's best lap, and it gets a faint
            // purple background.
            val best = lap == summary.bestLap
            Row(
                Modifier
                    .background(if (best) Kd.sheetPurple.copy(alpha = 0.10f) else Color.Transparent)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The range includes both ends, so a flag time at exactly a lap's start or end
                // nanosecond flags that lap.
                val flag = if (flagTimes.any { it in lap.startNanos..lap.endNanos }) " ⚑" else ""
                // The lap name carries the mode suffix, and the flag mark follows it.
                Cell(lapName(lap) + flag, LapColumn, bodyStyle.copy(fontWeight = FontWeight.SemiBold), TextAlign.Start)
                // Only flying laps that count for best get ink. Start, in and excluded laps are
                // drawn in steel, and the best lap keeps purple.
                val countHighlight = lap.kind == LapKind.FLYING && lap.countsForBest
                val color = when {
                    best -> Kd.sheetPurple
                    countHighlight -> Kd.ink
                    else -> Kd.steel
                }
                // Suspect laps get a trailing question mark, which the legend below explains.
                Cell(formatLap(lap.timeMs) + (if (lap.suspect) "?" else ""), TimeColumn, digits(22, color = color))
                if (sectorCount > 1) repeat(sectorCount) { i ->
                    val s = lap.sectorsMs.getOrNull(i)
                    // A sector is purple when it equals the stint's best for that sector and the
                    // lap counts for best. Tied sectors on several laps are all highlighted.
                    val sbest = s != null && s == summary.bestSectorsMs.getOrNull(i) && lap.countsForBest
                    Cell(formatLap(s), SplitColumn, digits(20, FontWeight.SemiBold, if (sbest) Kd.sheetPurple else Kd.ink))
                }
                // Per-lap top speed is truncated to whole km/h, like the summary figure.
                Cell("${(lap.topSpeedMps * 3.6).toInt()}", SpeedColumn, digits(20, FontWeight.SemiBold, Kd.steel))
            }
        }
    }
    // The legend appears only if at least one lap in the stint is suspect.
    if (summary.laps.any { it.suspect }) {
        Text(
            "Times marked ? had weak or missing GPS at the line and don't count toward your best.",
            style = smallStyle,
        )
    }
}

/**
 * Builds the lap label from kind and mode. A qualy flying lap 7 reads "7 Q", a race start lap
 * reads "Start R", and a practice in lap reads "In".
 */
private fun lapName(lap: Lap): String {
    val base = when (lap.kind) {
        LapKind.START -> "Start"
        LapKind.IN -> "In"
        LapKind.FLYING -> "${lap.number}"
    }
    val mode = when (lap.mode) {
        LapMode.PRACTICE -> ""
        LapMode.QUALY -> " Q"
        LapMode.RACE -> " R"
    }
    return base + mode
}

@Composable
private fun ZoneTable(summary: StintSummary) {
    Text("Where the time went", style = headingStyle)
    // The two largest losses are highlighted, but only when they reach 0.1 s.
    val leaders = summary.zoneLosses.sortedByDescending { it.lossMs }.take(2)
    // Losses of 250, 120 and 60 ms highlight the first two zones. With 250 and 80, only the 250
    // zone is highlighted.
    val leaderZones = leaders.filter { it.lossMs >= 100 }.map { it.zone }.toSet()
    // Bars are scaled to the largest loss, but never to less than 0.3 s.
    val max = summary.zoneLosses.maxOfOrNull { it.lossMs } ?: 0L
    // The floor stops a tiny loss from filling the bar. With a largest loss of 150 ms it fills
    // half the width, and with 900 ms a 450 ms loss fills half.
    val scale = max.coerceAtLeast(300L).toFloat()
    Column(Modifier.fillMaxWidth().background(Kd.paper).padding(horizontal = 10.dp, vertical = 6.dp)) {
        // Zones are listed in the summary's order, not sorted by loss.
        summary.zoneLosses.forEach { zl ->
            val isLeader = zl.zone in leaderZones
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(zoneName(zl.zone), style = bodyStyle.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.width(44.dp))
                // The loss is shown in seconds with an explicit sign, so 120 ms reads +0.12.
                val seconds = zl.lossMs / 1000.0
                // Negative values are shown with a true minus sign.
                Text(
                    "%+.2f".format(seconds).replace('-', '\u2212'),
                    style = digits(20, FontWeight.SemiBold, if (isLeader) Kd.chartLoss else Kd.ink),
                    modifier = Modifier.width(64.dp),
                )
                Box(
                    Modifier.weight(1f).height(14.dp),
                ) {
                    // Negative losses (time gained) get a zero-width bar. The fraction is clamped
                    // so it never exceeds the track width.
                    Box(
                        Modifier.fillMaxHeight()
                            .fillMaxWidth((zl.lossMs.coerceAtLeast(0) / scale).coerceIn(0f, 1f))
                            .background(if (isLeader) Kd.chartLoss else Kd.rule),
                    )
                }
            }
        }
    }
    // This note is shown whenever the zone table is.
    val note =
        "Your typical time in each corner zone against the same zone on your three " +
            "fastest laps. At one GPS update a second, differences under about 0.1 s are " +
            "noise; the red ones are worth working on."
    Text(note, style = smallStyle)
}

/** A single-line table cell of fixed width. */
@Composable
private fun Cell(text: String, width: Dp, style: TextStyle, align: TextAlign = TextAlign.End) {
    // Cells are single-line and fixed-width, and right-aligned by default so numbers line up. Lap
    // names pass Start alignment.
    Text(text, style = style.copy(textAlign = align), modifier = Modifier.width(width), maxLines = 1)
}

@Composable
private fun LapPicker(label: String, laps: List<Lap>, selected: Lap, onSelect: (Lap) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = smallStyle, modifier = Modifier.width(70.dp))
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            laps.forEach { lap ->
                val isSelected = lap == selected
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .background(if (isSelected) Kd.flag else Kd.paper, RoundedCornerShape(3.dp))
                        .clickable { onSelect(lap) }
                        .padding(horizontal = 13.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(lap.number.toString(), style = digits(20, color = if (isSelected) Kd.board else Kd.ink))
                }
            }
        }
    }
}

@Composable
private fun LapComparison(lap: Lap, reference: Lap) {
    // The comparison samples are recomputed only when either lap changes.
    val points = remember(lap, reference) { compareLaps(lap, reference) }
    // The mini-sector cuts come from the reference lap alone, so changing just "This lap" reuses
    // them. If fromTrace returns null, there is no layout.
    val layout = remember(reference) {
        val pattern = ReferenceLap.fromTrace(
            reference.trace, reference.timeMs, reference.splitsMs
        )
        pattern?.let { MiniSectorLayout(it) }
    }
    // Per mini sector difference between the two laps; null where either time is missing
    val mini = remember(lap, reference, layout) {
        // Both laps are timed over the same cuts. A positive entry means this lap was slower
        // there, for example 3420 ms against 3380 ms gives +40.
        layout?.let { cuts ->
            val mine = miniSectorTimes(lap, cuts)
            val theirs = miniSectorTimes(reference, cuts)
            mine.indices.map { i ->
                mine[i]?.let { a -> theirs[i]?.let { b -> a - b } }
            }
        } ?: emptyList()
    }

    // This check also protects DeltaChart and TrackHeat, which use last(), minOf and maxOf on the
    // points.
    if (points.size < 3) {
        Text(
            "These laps can't be compared because their paths don't match.",
            style = bodyStyle,
        )
        return
    }
    // The cursor is keyed on points, so choosing different laps clears it instead of leaving it on
    // a stale index.
    var cursor by remember(points) { mutableStateOf<Int?>(null) }
    // getOrNull guards the cursor index against the current list.
    val here = cursor?.let { points.getOrNull(it) }
    val finalDelta = points.last().deltaMs.toLong()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Kd.paper)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Lap ${lap.number} against lap ${reference.number}",
                modifier = Modifier.weight(1f),
                style = bodyStyle.copy(fontWeight = FontWeight.SemiBold),
            )
            // The header shows the cursor's distance and delta while a point is selected, and the
            // final delta otherwise.
            Text(
                if (here != null) {
                    "${here.distanceM.toInt()} m  ${formatDelta(here.deltaMs.toLong())}"
                } else {
                    formatDelta(finalDelta)
                },
                style = digits(24),
            )
        }
        // The cursor set by the chart is passed to TrackHeat too, so both views mark the same
        // sample.
        DeltaChart(points, cursor) { cursor = it }
        Text(
            "Above the line, this lap is behind. Below it, this lap is ahead. " +
                "Drag to read any point.",
            style = smallStyle,
        )
        // The mini-sector strip appears only when a layout was built and produced at least one
        // entry.
        if (mini.isNotEmpty()) MiniComparison(mini)
        // The track map is drawn even without a layout, just without mini-sector markers.
        TrackHeat(points, cursor, layout)
        Text(
            "Blue is where this lap gained time. Orange is where it lost time. " +
                "Numbers mark mini sectors 5, 10, 15 and 20.",
            style = smallStyle,
        )
    }
}

/**
 * The editor gets the session's track id, which may be null, along with the session id.
 */
private fun openLapEditor(go: (Screen) -> Unit, data: ReviewData, sessionId: String, fallback: Boolean = false) =
    go(Screen.Editor(data.track?.id, sessionId))

private fun openRaceResults(go: (Screen) -> Unit, code: String) = go(Screen.RoomResults(code))

/**
 * Track building reuses the editor with no track id.
 */
private fun openTrackBuilder(go: (Screen) -> Unit, sessionId: String) = go(Screen.Editor(null, sessionId))

/**
 * A linear scan for the sample closest to a distance. Because the comparison is strict, a tie
 * keeps the earlier index. For distances 0, 10 and 20, a target of 15 gives index 1, and an empty
 * list returns 0.
 */
private fun nearestIndex(points: List<ComparePoint>, distance: Double): Int {
    var best = 0
    for (i in points.indices) {
        if (abs(points[i].distanceM - distance) < abs(points[best].distanceM - distance)) best = i
    }
    return best
}

// Draws the delta line over [distance] metres, ±[maxDelta] seconds, and the selected point.
private fun drawDeltaChart(points: List<ComparePoint>, selectedIndex: Int?, distance: Double, maxDelta: Double, scope: DrawScope) {
    // A single sample has no segment to draw, so nothing is drawn.
    if (points.size < 2) return
    with(scope) {
        // The vertical middle is the zero line, and deltas are measured from there.
        val midY = size.height / 2

        // Horizontal position of a distance along the lap.
        fun x(distanceM: Double): Float = (distanceM / distance * size.width).toFloat()

        // Vertical position of a delta in milliseconds, kept inside the chart.
        fun y(deltaMs: Double): Float =
            (midY + deltaMs / 1000.0 / maxDelta * (size.height / 2)).toFloat().coerceIn(0f, size.height)

        // The top and bottom rules sit one pixel inside the edges so the strokes are not clipped.
        drawLine(Kd.rule, Offset(0f, 1f), Offset(size.width, 1f), strokeWidth = 1.dp.toPx())
        drawLine(
            Kd.rule,
            Offset(0f, size.height - 1),
            Offset(size.width, size.height - 1),
            strokeWidth = 1.dp.toPx()
        )
        // The steel middle line marks a delta of zero.
        drawLine(Kd.steel, Offset(0f, midY), Offset(size.width, midY), strokeWidth = 1.dp.toPx())
        for (i in 1 until points.size) {
            val previous = points[i - 1]
            val current = points[i]
            // Each segment is coloured by the mean of its two ends. Deltas of 30 and −10 ms
            // average 10, which gives the loss colour.
            val color = if ((previous.deltaMs + current.deltaMs) / 2 > 0.0) Kd.chartLoss else Kd.chartGain
            // Negated deltas are passed to y so positive (behind) rises. With maxDelta 0.92 s,
            // +460 ms sits halfway between the middle and the top.
            drawLine(
                color,
                Offset(x(previous.distanceM), y(-previous.deltaMs)),
                Offset(x(current.distanceM), y(-current.deltaMs)),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
        // The selection draws a full-height line and a paper-coloured ring under a smaller dot,
        // coloured by the sign of that sample's delta.
        if (selectedIndex != null) {
            val selected = points.getOrNull(selectedIndex)
            if (selected != null) {
                drawLine(
                    Kd.ink,
                    Offset(x(selected.distanceM), 0f),
                    Offset(x(selected.distanceM), size.height),
                    strokeWidth = 1.dp.toPx()
                )
                drawCircle(
                    color = Kd.paper,
                    radius = 6.dp.toPx(),
                    center = Offset(x(selected.distanceM), y(-selected.deltaMs))
                )
                drawCircle(
                    color = if (selected.deltaMs > 0.0) Kd.chartLoss else Kd.chartGain,
                    radius = 4.dp.toPx(),
                    center = Offset(x(selected.distanceM), y(-selected.deltaMs))
                )
            }
        }
    }
}

@Composable
private fun MiniComparison(deltas: List<Long?>) {
    Text("Mini sectors", style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
    Row(
        modifier = Modifier.fillMaxWidth().height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (delta in deltas) {
            // Deltas within ±20 ms show as faint grey, and missing ones use the rule colour.
            val color = when {
                delta == null -> Kd.rule
                delta < -20 -> Kd.chartGain
                delta > 20 -> Kd.chartLoss
                else -> Kd.steel.copy(alpha = 0.35f)
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(color, RoundedCornerShape(2.dp))
            )
        }
    }
    // Shows up to three losses, largest first. Missing entries count as zero, so they never pass
    // the filter.
    val lost = deltas.withIndex()
        .filter { (_, delta) -> (delta ?: 0L) > 20 }
        .sortedByDescending { (_, delta) -> delta ?: 0L }
        .take(3)
    // Gains are sorted most negative first, so the biggest gain leads.
    val gained = deltas.withIndex()
        .filter { (_, delta) -> (delta ?: 0L) < -20 }
        .sortedBy { (_, delta) -> delta ?: 0L }
        .take(3)
    if (lost.isNotEmpty()) {
        // Indexes are shown one-based, so the first mini sector reads 1, matching the map labels.
        Text(
            "Lost most in mini sectors ${lost.joinToString(", ") { (index, delta) -> "${index + 1} (${formatDelta(delta)})" }}",
            style = smallStyle.copy(color = Kd.ink)
        )
    }
    if (gained.isNotEmpty()) {
        Text(
            "Gained most in mini sectors ${gained.joinToString(", ") { (index, delta) -> "${index + 1} (${formatDelta(delta)})" }}",
            style = smallStyle.copy(color = Kd.ink)
        )
    }
}

// Draws the track coloured by where time was lost or gained between consecutive
// points, the mini-sector ends, and the selected point.
@Composable
private fun TrackHeat(points: List<ComparePoint>, selected: Int?, layout: MiniSectorLayout?) {
    // The text measurer is remembered outside the Canvas because labels must be measured before
    // drawText.
    val measurer = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(220.dp)) {
        val minX = points.minOf { it.pos.x }; val maxX = points.maxOf { it.pos.x }
        val minY = points.minOf { it.pos.y }; val maxY = points.maxOf { it.pos.y }
        val pad = 12.dp.toPx()
        // One scale fits both axes inside the padding, which keeps the track's shape. Each span is
        // floored at 1 to avoid dividing by zero on a degenerate path.
        val scale = minOf(
            (size.width - 2 * pad) / (maxX - minX).coerceAtLeast(1.0),
            (size.height - 2 * pad) / (maxY - minY).coerceAtLeast(1.0)
        )
        // These offsets centre the scaled track along whichever axis has spare room.
        val offsetX = (size.width - (maxX - minX) * scale) / 2.0
        val offsetY = (size.height - (maxY - minY) * scale) / 2.0
        // Screen position of a point; the y axis is flipped so north points up.
        fun ComparePoint.offset() = Offset(
            x = ((pos.x - minX) * scale + offsetX).toFloat(),
            y = (size.height - ((pos.y - minY) * scale + offsetY)).toFloat()
        )
        // Each step is coloured by how much the delta changed between neighbouring samples. Going
        // from 100 to 112 ms is +12, more than 8, so it is drawn as a loss.
        for (i in 1 until points.size) {
            val delta = points[i].deltaMs - points[i - 1].deltaMs
            val color = when {
                delta > 8.0 -> Kd.chartLoss
                delta < -8.0 -> Kd.chartGain
                else -> Kd.rule
            }
            drawLine(color, points[i - 1].offset(), points[i].offset(), 5.dp.toPx(), StrokeCap.Round)
        }
        // Mini-sector ends are placed on the reference lap's path and wrapped in a ComparePoint
        // with a zero delta so they can reuse offset().
        layout?.ends?.forEachIndexed { index, s ->
            val point = layout.reference.positionAt(s).let { ComparePoint(s, 0.0, it).offset() }
            drawCircle(Kd.ink, 2.5.dp.toPx(), point)
            // Only every fifth end gets a number, matching the legend under the chart.
            if ((index + 1) % 5 == 0) {
                val label = measurer.measure(
                    "${index + 1}",
                    TextStyle(color = Kd.ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                )
                // Each number sits to the right of its dot, with its bottom edge on the dot's
                // centre.
                drawText(label, topLeft = point + Offset(4.dp.toPx(), -label.size.height.toFloat()))
            }
        }
        // The selected sample is drawn last, so it stays on top of the path and the markers.
        selected?.let { index ->
            points.getOrNull(index)?.let {
                drawCircle(Kd.paper, 8.dp.toPx(), it.offset())
                drawCircle(Kd.ink, 5.dp.toPx(), it.offset())
            }
        }
    }
}

@Composable
private fun ExportRow(data: ReviewData, store: Store) {
    val context = LocalContext.current
    // Export file names share a base: the sanitised track name, or "recording", plus the first six
    // characters of the session id.
    val base = Sharing.safeName(data.meta.trackName ?: "recording") + "-" + data.meta.id.take(6)

    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
    ) {
        // Lap CSV needs an analysis. GPX and raw GPS are always offered.
        data.analysis?.let {
            SecondaryButton("Export laps (CSV)", onClick = { shareLapsCsv(context, base, it, data) })
        }
        SecondaryButton("Export GPX", onClick = { shareGpx(context, base, data) })
        SecondaryButton("Send raw GPS", onClick = { shareRawFixes(context, base, data) })
        // The motion button appears only when the store has motion logs for this session.
        if (store.motionLogs(data.meta.id).isNotEmpty()) {
            SecondaryButton("Send motion data", onClick = { shareMotion(context, base, store, data) })
        }
    }
}

// Per-lap CSV: run, lap, kind and time, one column per sector, then top speed and the best-lap / weak-GPS flags.
private fun shareLapsCsv(context: Context, id: String, analysis: SessionAnalysis, data: ReviewData) =
    Sharing.shareFile(context, "$id-laps.csv", "text/csv", "Export laps") { writeLapsCsv(analysis, data, it) }

/**
 * The whole CSV is built in memory as one string, then written to the file Sharing supplies.
 */
private fun writeLapsCsv(analysis: SessionAnalysis, data: ReviewData, target: File) {
    target.writeText(lapsCsv(analysis, data.track))
}

/**
 * The GPX file is built from the session's name and all its raw fixes.
 */
private fun shareGpx(context: Context, id: String, data: ReviewData) =
    Sharing.shareFile(context, "$id.gpx", "application/gpx+xml", "Export GPX") { it.writeText(gpx(data.meta, data.fixes)) }

// A thin wrapper over the shared share helper.
private fun shareRawFixes(context: Context, id: String, data: ReviewData) =
    Sharing.shareFile(context, "$id-raw.csv", "text/csv", "Send raw GPS") { target ->
        target.writeText(data.fixes.joinToString("\n") { it.toLogLine() })
    }

// Streams the session's motion samples out as a gzipped CSV.
private fun shareMotion(context: Context, id: String, store: Store, data: ReviewData) =
    Sharing.shareFile(context, "$id-motion.csv.gz", "application/gzip", "Send motion data") { target ->
        writeMotion(store, data, target)
    }

/**
 * The header goes first, then one line per sample. use closes the writer, which finishes the gzip
 * stream so the file is complete.
 */
private fun writeMotion(store: Store, data: ReviewData, target: File) {
    GZIPOutputStream(FileOutputStream(target)).bufferedWriter().use { out ->
        out.write(MotionSample.HEADER)
        out.newLine()
        for (sample in store.motion(data.meta.id)) {
            out.write(sample.toLogLine())
            out.newLine()
        }
    }
}

private fun lapsCsv(analysis: SessionAnalysis, track: Track?): String {
    // The sector columns follow the same splits-plus-one rule as the lap table, with one sector
    // when there is no track.
    val sectors = (track?.splits?.size ?: 0) + 1
    // With two splits the header reads run, lap, kind, time_s, s1, s2, s3, top_kmh,
    // counts_for_best, weak_gps.
    val header = listOf("run", "lap", "kind", "time_s") +
        (1..sectors).map { "s$it" } +
        listOf("top_kmh", "counts_for_best", "weak_gps")
    return buildString {
        append(header.joinToString(",")).append('\n')
        for (lap in analysis.laps) {
            // Every lap gets a row whatever its kind. Missing sectors become empty fields, so each
            // row keeps the header's column count.
            val row = listOf(
                lap.stint.toString(),
                lap.number.toString(),
                lap.kind.name.lowercase(),
                sec(lap.timeMs),
            ) + (0 until sectors).map { i -> lap.sectorsMs.getOrNull(i)?.let { sec(it) } ?: "" } + listOf(
                String.format(Locale.US, "%.1f", lap.topSpeedMps * 3.6),
                lap.countsForBest.toString(),
                lap.suspect.toString(),
            )
            // Rows end with a bare line feed, like the header.
            append(row.joinToString(",")).append('\n')
        }
    }
}

/**
 * Milliseconds become seconds with three decimals, so 83456 gives 83.456.
 */
private fun sec(ms: Long) = String.format(Locale.US, "%.3f", ms / 1000.0)

/**
 * Writes a GPX 1.1 document with one track and one segment, and one point per fix in list order.
 */
private fun gpx(meta: SessionMeta, fixes: List<RawFix>): String = buildString {
    append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
    append("""<gpx version="1.1" creator="Kart Delta" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
    // '&' must be escaped first, or the '&' in "&lt;" and "&gt;" would be escaped again.
    append("<trk><name>${(meta.trackName ?: "Recording").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</name><trkseg>").append('\n')
    for (f in fixes) {
        // Instant prints ISO-8601 UTC text for each fix's time, and coordinates use Double's
        // default text form.
        append("""<trkpt lat="${f.lat}" lon="${f.lon}"><time>${Instant.ofEpochMilli(f.utcMs)}</time></trkpt>""").append('\n')
    }
    // The closing tags are written even when there are no fixes, so an empty recording still gives
    // well-formed XML.
    append("</trkseg></trk></gpx>\n")
}
