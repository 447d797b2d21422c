/*
 * Collects the choices for a new recorded session and starts it through SessionService. The chosen
 * track drives the rest: it keys the saved laps, the all-time best and a weather fetch. With no
 * track, the reference is held at the session best whatever mode was picked. Start is enabled only
 * when a fixed reference has its lap chosen; it then saves the phone-place choice as the new
 * default, creates the session with Store.newSession and passes its id to the service.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.SessionService
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.session.TrackWeather

/** Sets up a recorded session: track, the lap to race, countdown, kart and phone place. */
@Composable
fun StartScreen(store: Store, trackId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val tracks = remember { store.tracks() }
    // Starts on the track named by trackId when it is in the list, else on the first track, else
    // on null when there are no tracks; an id that is not listed opens on the first track.
    var selectedId by rememberSaveable {
        mutableStateOf(tracks.firstOrNull { it.id == trackId }?.id ?: tracks.firstOrNull()?.id)
    }
    val track = tracks.firstOrNull { it.id == selectedId }
    var mode by rememberSaveable { mutableStateOf(ReferenceMode.SESSION_BEST) }
    var lapFile by rememberSaveable { mutableStateOf<String?>(null) }
    var countdown by rememberSaveable { mutableStateOf(0) }
    var kart by rememberSaveable { mutableStateOf("") }
    // Seeded from the Pocket mode setting. The choice below changes only this screen until Start
    // writes it back.
    var pocket by rememberSaveable { mutableStateOf(store.pocketMode) }
    // Plain remember, so both reset after a configuration change: the button is enabled again and
    // the weather is fetched anew.
    var starting by remember { mutableStateOf(false) }
    var weather by remember { mutableStateOf<TrackWeather?>(null) }

    // Keyed on the track id, so the saved laps and the best are read again only when the track
    // changes; with no track they are an empty list and null.
    val laps = remember(track?.id) { track?.let { store.savedLaps(it.id) }.orEmpty() }
    val allTimeBest = remember(track?.id) { track?.let { store.allTimeBest(it.id) } }
    // Without a track there is no reference at all, so only the session best applies.
    val effectiveMode = if (track == null) ReferenceMode.SESSION_BEST else mode
    // A fixed reference is the lap the driver chose; the service reads it by its file name.
    val referenceLap = lapFile?.takeIf { f -> effectiveMode == ReferenceMode.FIXED && laps.any { it.fileName == f } }

    // Restarts whenever the track changes and cancels a fetch still under way. weather is cleared
    // first, so one track's forecast never shows under another.
    LaunchedEffect(track) {
        weather = null
        val t = track ?: return@LaunchedEffect
        // fetchTrackWeather is a suspend function that blocks on the network, and io's block is not
        // a suspend lambda, so this does io's work by hand: on the IO dispatcher, failures to null.
        weather = withContext(Dispatchers.IO) { runCatching { fetchTrackWeather(context, t) } }.getOrNull()
    }

    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Start a session", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Track", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                for (t in tracks) {
                    // Picking a track clears the chosen saved lap, because that lap belongs to the
                    // previous track's list.
                    Choice(t.name, "${t.splits.size} splits", selectedId == t.id) {
                        selectedId = t.id
                        lapFile = null
                    }
                }
                Choice("No track", "Record the GPS only, with no lap timing", track == null) {
                    selectedId = null
                    lapFile = null
                }
            }

            // Shown only after a fetch succeeds; a failed fetch leaves weather null and no card.
            weather?.let { w ->
                Column(
                    Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // "%.0f" rounds to a whole number, so 23.6 °C shows as 24 °C; rain keeps one
                    // decimal place.
                    Text("${w.words}, ${"%.0f".format(w.tempC)} °C", style = bodyStyle)
                    Text(
                        "Wind ${"%.0f".format(w.windKmh)} km/h from ${w.windFrom} · " +
                            "rain ${"%.1f".format(w.rainMmNow)} mm now, ${w.rainChance}% chance",
                        style = smallStyle,
                    )
                    if (w.wet) Text("Wet track", style = bodyStyle.copy(color = Kd.caution))
                }
            }

            if (track != null) {
                Text("Race against", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    Choice(
                        "Session best",
                        "Your fastest lap of this session; each faster lap takes its place",
                        effectiveMode == ReferenceMode.SESSION_BEST,
                    ) { mode = ReferenceMode.SESSION_BEST }
                    Choice(
                        "All-time best",
                        allTimeBest?.let { "Your best here, ${formatLap(it.lapMs)}, until you beat it" }
                            ?: "No best lap here yet: your first laps set it",
                        effectiveMode == ReferenceMode.ALL_TIME,
                    ) { mode = ReferenceMode.ALL_TIME }
                    // This choice can be selected even with no saved laps. The list below is then
                    // hidden, referenceLap stays null and Start stays disabled, with the hint
                    // shown.
                    Choice(
                        "A saved lap",
                        if (laps.isEmpty()) "No saved laps for this track" else "The lap you pick stays the reference",
                        effectiveMode == ReferenceMode.FIXED,
                    ) { mode = ReferenceMode.FIXED }
                }
                if (effectiveMode == ReferenceMode.FIXED && laps.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                        for (saved in laps) {
                            // The lap stored under Store.MY_BEST is labelled as the driver's own
                            // best, a lap with a blank driver as shared, and any other by its
                            // driver's name.
                            val who = when {
                                saved.fileName == Store.MY_BEST -> "Your all-time best"
                                saved.lap.driver.isBlank() -> "A shared lap"
                                else -> saved.lap.driver
                            }
                            // Marked from referenceLap rather than lapFile, so a file name that is
                            // no longer in the list marks no row.
                            Choice("$who, ${formatLap(saved.lap.lapMs)}", saved.lap.trackName, referenceLap == saved.fileName) {
                                lapFile = saved.fileName
                            }
                        }
                    }
                }
            }

            Text("Countdown", style = headingStyle)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 0 means no countdown. The other values are minutes, passed unchanged to
                // Store.newSession.
                Chip("None", countdown == 0) { countdown = 0 }
                for (m in listOf(10, 15, 20, 30)) {
                    Chip("$m min", countdown == m) { countdown = m }
                }
            }

            // take(6) cuts longer input, so pasting "1234567" keeps "123456".
            OutlinedTextField(
                value = kart,
                onValueChange = { kart = it.take(6) },
                modifier = Modifier.width(240.dp),
                label = { Text("Kart number (optional)") },
                singleLine = true,
            )

            Text("Where's the phone?", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                Choice("On a holder", "The board stays on", !pocket) { pocket = false }
                Choice("In a pocket", "The screen turns off while it is covered", pocket) { pocket = true }
            }

            // A fixed reference needs a lap picked.
            val ready = effectiveMode != ReferenceMode.FIXED || referenceLap != null
            if (!ready) Text("Pick a saved lap to race against.", style = smallStyle)
            // enabled also turns false once starting is set, so a second tap cannot start another
            // session while this one is being created.
            PrimaryButton(
                if (starting) "Starting…" else "Start",
                Modifier.fillMaxWidth(),
                enabled = ready && !starting,
            ) {
                // Only one session runs at a time.
                if (SessionHub.active.value != null) return@PrimaryButton
                starting = true
                // Written back so this choice becomes the Pocket mode default in Settings and on
                // the next start.
                store.pocketMode = pocket
                // effectiveMode and referenceLap go in, not mode and lapFile: with no track the
                // mode is always the session best, and the lap file is null unless a fixed
                // reference is in use. The service is given only the new session's id.
                val meta = store.newSession(track, effectiveMode, referenceLap, countdown, kart, pocket)
                SessionService.start(context, meta.id)
            }
        }
    }
}
