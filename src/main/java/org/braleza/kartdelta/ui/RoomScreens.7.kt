package org.braleza.kartdelta.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.RoomInfo
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.Store

@Composable
fun RoomScreen(store: Store, code: String, onBack: () -> Unit, go: (Screen) -> Unit) {
    val context = LocalContext.current
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    /// A room the device has already seen renders from the store before
    /// the first refresh.
    var room by remember { mutableStateOf(store.roomJson(code)?.let { api.decodeRoom(it) }) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Saveable, so the choice survives rotation. It is written to the store only when the board is
    // opened.
    var pocket by rememberSaveable { mutableStateOf(store.pocketMode) }

    // Poll every 3 s, or once a minute when the room is finished.
    LaunchedEffect(code) {
        while (isActive) {
            io { api.room(code) }
                .onSuccess {
                    room = it
                    // The cached copy is what the next visit renders before its first refresh.
                    store.saveRoom(code, api.encodeRoom(it))
                    error = null
                }
                .onFailure { error = it.friendly() }
            // This reads the room after the fetch. If the first fetch fails and nothing is cached,
            // room is null, so the retry comes after 3 s.
            val finished = room?.status == "finished"
            delay(if (finished) 60_000L else 3_000L)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Kd.concrete),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(room?.name ?: "Race room", onBack)
        val r = room
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no room yet, return@Column skips the rest of the scrolling column. The bottom
            // action bar is also skipped by its own null check.
            if (r == null) {
                Text(error ?: "Loading the room…", style = bodyStyle)
                return@Column
            }

            Text(
                "${r.track.name} · ${formatWords(r)}",
                style = bodyStyle,
            )

            // The join QR code beside the room code and the phase line.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Box(Modifier.size(140.dp).background(Color.White).padding(6.dp)) {
                    if (r.joinUrl.isNotBlank()) {
                        // Keyed on the URL, so the QR bitmap is rebuilt only when the join link
                        // changes, not on every 3 s poll.
                        val qr = remember(r.joinUrl) { Sharing.qrImage(r.joinUrl, 480) }
                        Image(qr, "QR code to join", Modifier.fillMaxSize())
                    }
                }
                Column {
                    Text("Code", style = smallStyle)
                    Text(r.code, style = digits(44, color = Kd.ink))
                    Text(
                        phaseWords(r).replaceFirstChar { it.uppercase() },
                        style = bodyStyle.copy(
                            color = if (r.status == "live") Kd.caution else Kd.ink,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                }
            }

            if (r.status == "live" && r.watchId.isNotBlank() && "https://watch.example".isNotBlank()) {
                LiveMap(
                    "https://watch.example/r/${r.watchId}",
                    Modifier.fillMaxWidth().height(240.dp),
                )
            }

            SecondaryButton("Share the spectator link", Modifier.fillMaxWidth()) {
                val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "Watch ${r.name} live: ${r.watchUrl}")
                context.startActivity(Intent.createChooser(intent, "Share the spectator link"))
            }

            // Drivers, one row each.
            Text("Drivers (${r.members.size})", style = headingStyle)
            Column(
                modifier = Modifier.fillMaxWidth().background(Kd.paper),
            ) {
                r.members.forEachIndexed { index, m ->
                    if (index > 0) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                    }
                    // Missing kart, team or class values are left out of the row, so no empty
                    // separators appear.
                    val parts = listOfNotNull(
                        m.name,
                        m.kart?.let { "kart $it" },
                        m.team,
                        m.cls,
                    )
                    Text(
                        parts.joinToString("  · "),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        style = bodyStyle,
                    )
                }
            }

            // The pocket-mode switch.
            if (r.status != "finished" && r.joined) {
                Text("Where's the phone?", style = headingStyle)
                Column(
                    modifier = Modifier.fillMaxWidth().background(Kd.paper),
                ) {
                    Choice("On a holder", "The board stays on", !pocket) { pocket = false }
                    Choice("In a pocket", "Voice callouts tell you your place and gaps", pocket) { pocket = true }
                }
            }

            // Only the owner of an unfinished room that has no pass and holds fewer than 30
            // drivers is offered one.
            if (r.isOwner && r.status != "finished" && !r.eventPass && r.maxDrivers < 30) {
                // Starts at 0, so the pass button stays hidden until me() answers. It stays hidden
                // if that call fails.
                var passes by remember { mutableStateOf(0) }
                // Keyed on the room code, so the entitlement lookup runs once per room, not on
                // every recomposition.
                LaunchedEffect(r.code) {
                    io { api.me() }
                        .onSuccess { passes = it.entitlements?.eventPasses ?: 0 }
                }
                if (passes > 0) {
                    SecondaryButton("Use an event pass: room for 30 and the AI summary", Modifier.fillMaxWidth()) {
                        scope.launch {
                            io { api.useEventPass(r.code) }
                                .onSuccess {
                                    room = it
                                    store.saveRoom(it.code, api.encodeRoom(it))
                                    error = null
                                }
                                .onFailure { error = it.friendly() }
                        }
                    }
                }
            }

            if (r.isDirector && r.status != "finished") {
                Text("Race director", style = headingStyle)
                // The null check means a member with no id never counts as this device.
                val onGrid = r.members.any { it.id != null && it.id == store.deviceId }
                Text(directorHelp(r, onGrid), style = smallStyle)
                r.directorUrl?.let { url ->
                    SecondaryButton("Share the race director link", Modifier.fillMaxWidth()) {
                        val text = "Run the race room ${r.name} on Kart Delta: open this link with the app. $url"
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                                "Race director link",
                            ),
                        )
                    }
                }
            }

            error?.let {
                Text(it, style = bodyStyle.copy(color = Kd.loss))
            }
        }

        if (r != null) {
            Column(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Runs one director call at a time and shows the room it returns.
                fun act(call: () -> RoomInfo) {
                    // The flag is set before the launch, so a second tap in the same frame is
                    // dropped rather than sending a second call. It is cleared after either
                    // outcome, so a failed call does not lock the buttons.
                    if (busy) return
                    busy = true
                    scope.launch {
                        io(call)
                            .onSuccess {
                                room = it
                                store.saveRoom(it.code, api.encodeRoom(it))
                                error = null
                            }
                            .onFailure { error = it.friendly() }
                        busy = false
                    }
                }

                if (r.status == "finished") {
                    PrimaryButton("Results", Modifier.fillMaxWidth()) { go(Screen.Results(r.code)) }
                } else {
                    if (!r.joined) {
                        SecondaryButton("Watch live", Modifier.fillMaxWidth()) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.watchUrl)))
                        }
                    } else {
                        // An already running session makes this button return to it rather than
                        // read as a fresh start.
                        val label = if (SessionHub.active.value != null) "Back to the board" else "Go to the board"
                        PrimaryButton(label, Modifier.fillMaxWidth()) {
                            // The pocket choice is stored here, just before the session starts.
                            // Toggling the switch without opening the board does not persist it.
                            store.pocketMode = pocket
                            SessionHub.start(context, r)
                        }
                    }
                    if (r.isDirector) {
                        val qualyOnly = r.format == "qualy"
                        // From the lobby, a race-format room with no qualifying, where this device
                        // has joined, moves to "grid" first. Every other case goes straight to
                        // "race".
                        val toRace: () -> RoomInfo =
                            if (r.phase == "lobby" && r.isRace && !r.hasQualy && r.joined) {
                                { api.setPhase(r.code, "grid") }
                            } else {
                                { api.setPhase(r.code, "race") }
                            }
                        if (r.phase == "race") {
                            SecondaryButton(
                                if (busy) "…" else "Finish the race",
                                Modifier.fillMaxWidth(),
                                Kd.loss,
                            ) { act { api.finishRace(r.code) } }
                        } else {
                            if (r.phase == "grid") {
                                PrimaryButton(
                                    if (busy) "…" else "Start the race now",
                                    Modifier.fillMaxWidth(),
                                ) { act { api.startRace(r.code) } }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Practice is hidden while already in practice. Qualifying is
                                // always offered and restarts when already in qualy.
                                if (r.phase != "practice") {
                                    SecondaryButton("Practice", Modifier.weight(1f)) {
                                        act { api.setPhase(r.code, "practice") }
                                    }
                                }
                                SecondaryButton(
                                    if (r.phase == "qualy") "Restart qualy" else "Qualifying",
                                    Modifier.weight(1f),
                                ) { act { api.setPhase(r.code, "qualy") } }
                                // Qualy-only formats never offer a race. On the grid the "Start
                                // the race now" button stands in for it.
                                if (!qualyOnly && r.phase != "grid") {
                                    SecondaryButton("Race", Modifier.weight(1f)) { act(toRace) }
                                }
                            }
                            // A lobby room cannot be closed from here. Every later unfinished
                            // phase can.
                            if (r.phase != "lobby") {
                                SecondaryButton(
                                    if (busy) "…" else "Close the room",
                                    Modifier.fillMaxWidth(),
                                    Kd.loss,
                                ) { act { api.closeRoom(r.code) } }
                            }
                        }
                    }
                }
            }
        }
    }
}
