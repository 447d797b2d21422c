/*
 * Shows one track's public leaderboard and lets the viewer import another driver's lap or take
 * their own lap down. On entry, a LaunchedEffect registers the driver and fetches the board off
 * the main thread through io. Results go into the board state, and any failure or status text goes
 * into note, which is shown above the list. Tapping a row sets picked, which opens a dialog whose
 * confirm button runs importLap. Unpublishing replaces board with the board the server returns.
 */
package org.braleza.kartdelta.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.session.BoardEntry
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Leaderboard
import org.braleza.kartdelta.session.Store

/** Runs [block] on the IO dispatcher and wraps its outcome in a [Result]. */
internal suspend fun <T> io(block: () -> T): Result<T> =
    withContext(Dispatchers.IO) { runCatching { block() } }

/**
 * Public laps for a track: the best public lap of each driver who made one. A lap can
 * also be imported (race against it) or taken down from here.
 */
@Composable
fun LeaderboardScreen(store: Store, trackId: String, onBack: () -> Unit, onDataChanged: () -> Unit) {
    val context = LocalContext.current
    // Remembered without a key, so one KdApi instance serves the initial load, imports and
    // unpublishing for as long as the screen stays composed.
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    // Keyed on trackId so the title follows a track change; falls back to "Track" when the store
    // has no track with that id.
    val trackName = remember(trackId) { store.track(trackId)?.name ?: "Track" }

    // Null while loading or after a failed load; in that state neither the empty message nor the
    // list is drawn.
    var board by remember { mutableStateOf<Leaderboard?>(null) }
    // Holds a single message, so each new outcome (load error, import result, unpublish result)
    // overwrites the last one.
    var note by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<BoardEntry?>(null) }

    // Restarts, cancelling the previous run, whenever trackId changes. A blank driver name stops
    // here with a note and no request. Registration runs before the leaderboard call in the same
    // io block, so if registration throws, the board is never requested and the error reaches note
    // through friendly().
    LaunchedEffect(trackId) {
        if (store.driverName.isBlank()) {
            note = "Set your name in Settings to see the board."
            return@LaunchedEffect
        }
        io {
            api.ensureRegistered(store.driverName)
            api.leaderboard(trackId)
        }
            .onSuccess { board = it }
            .onFailure { note = it.friendly() }
    }

    // Launched in the screen's scope rather than the dialog's, so the download keeps running after
    // the dialog closes. On success the String returned by store.importLap becomes the note, and
    // onDataChanged is called; on failure onDataChanged is not called.
    val importLap = { entry: BoardEntry ->
        scope.launch {
            io {
                val body = api.publicLap(entry.id)
                store.importLap(body)
            }
                .onSuccess {
                    note = it
                    onDataChanged()
                }
                .onFailure { note = it.friendly() }
        }
    }

    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Public laps", onBack = onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(trackName, style = titleStyle)
            Text(
                "The best lap of each driver who made one public. Tap a lap to race against it.",
                style = smallStyle
            )
            note?.let { Text(it, style = bodyStyle) }

            // Copied to a local because a delegated var cannot be smart-cast, and the null checks
            // below rely on that cast.
            val current = board
            if (current != null && current.laps.isEmpty()) {
                Text(
                    "No public laps here yet. Make yours public from a session's review.",
                    style = bodyStyle
                )
            }
            if (current != null && current.laps.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    current.laps.forEachIndexed { index, entry ->
                        if (index > 0) {
                            Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        }
                        // The viewer's own row gets the concrete background. Every row is
                        // clickable, including the viewer's own, for which the dialog offers no
                        // import.
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (entry.mine) Kd.concrete else Kd.paper)
                                .clickable { picked = entry }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                entry.rank.toString(),
                                Modifier.width(40.dp),
                                style = digits(24, color = Kd.ink)
                            )
                            Column(Modifier.weight(1f)) {
                                Text(
                                    if (entry.mine) "${entry.name} (you)" else entry.name,
                                    style = bodyStyle.copy(fontWeight = FontWeight.SemiBold)
                                )
                                entry.kart?.let { Text("kart $it", style = smallStyle) }
                            }
                            // Only the rank-1 lap time is drawn in purple; every other row uses
                            // ink.
                            Text(
                                formatLap(entry.lapMs),
                                style = digits(
                                    22,
                                    FontWeight.SemiBold,
                                    if (entry.rank == 1) Kd.sheetPurple
                                    else Kd.ink
                                )
                            )
                        }
                    }
                }
                // Example: if the list holds 10 laps and you.rank is 14, the line is shown; if
                // you.rank is 3, the viewer's row is already in the list and nothing extra is
                // drawn.
                current.you?.let { you ->
                    // Only call the viewer out when their lap isn't in the list above.
                    if (you.rank > current.laps.size) {
                        Text("You: P${you.rank}, ${formatLap(you.lapMs)}", style = bodyStyle)
                    }
                }
                // Shown whenever the board reports a lap for the viewer, whether or not that lap
                // is in the list. On success the board is replaced by the one the call returns, so
                // the list refreshes without reloading.
                current.you?.let {
                    SecondaryButton(
                        "Take my lap down",
                        Modifier.fillMaxWidth(),
                        color = Kd.steel
                    ) {
                        scope.launch {
                            io { api.unpublishLap(trackId) }
                                .onSuccess {
                                    board = it
                                    note = "Your lap is off the board."
                                }
                                .onFailure { note = it.friendly() }
                        }
                    }
                }
            }

            // Shown even when the board failed to load; it opens the track's page in whatever app
            // handles ACTION_VIEW for that URI, with trackId as the last path segment.
            SecondaryButton(
                "Open on the website", Modifier.fillMaxWidth()
            ) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://racing-board.example/t/$trackId"))
                )
            }
        }
    }

    // Dismissing the dialog or pressing Close clears picked. The confirm button exists only for
    // other drivers' laps, and it clears picked before calling importLap, so the dialog closes at
    // once while the download runs.
    picked?.let { entry ->
        AlertDialog(
            onDismissRequest = { picked = null },
            confirmButton = {
                if (!entry.mine) {
                    TextButton(onClick = {
                        picked = null
                        importLap(entry)
                    }) { Text("Add to my saved laps", color = Kd.ink) }
                }
            },
            dismissButton = {
                TextButton(onClick = { picked = null }) { Text("Close", color = Kd.ink) }
            },
            title = { Text("${entry.name}, ${formatLap(entry.lapMs)}", style = headingStyle) },
            text = {
                Text(
                    if (entry.mine) "This is your public lap."
                    else "Add this lap to your saved laps? Then pick it as the lap to race when you start a session here.",
                    style = bodyStyle
                )
            },
            containerColor = Kd.paper
        )
    }
}
