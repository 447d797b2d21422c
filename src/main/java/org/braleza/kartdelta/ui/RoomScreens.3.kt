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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store

@Composable
fun RoomCreateScreen(
    store: Store,
    league: String? = null,
    onBack: () -> Unit,
    go: (Screen) -> Unit,
) {
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    // Read once per composition lifetime; tracks added elsewhere appear only after the screen is
    // recreated.
    val tracks = remember { store.tracks() }
    // Preselects the first track; null when there are none.
    var selectedTrack by rememberSaveable { mutableStateOf(tracks.firstOrNull()?.id) }
    var raceMode by rememberSaveable { mutableStateOf("qualy_race") }
    var qualyMinutes by rememberSaveable { mutableStateOf(5) }
    var presetMinutes by rememberSaveable { mutableStateOf(20) }
    var lengthMode by rememberSaveable { mutableStateOf("preset") }
    var customLength by rememberSaveable { mutableStateOf("") }
    var roomName by rememberSaveable { mutableStateOf("") }
    var isDriving by rememberSaveable { mutableStateOf(true) }
    var driverName by rememberSaveable { mutableStateOf(store.driverName) }
    var pin by rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable: after recreation the busy flag and any error message start
    // cleared.
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Only pure qualifying counts here; "qualy_race" follows race-length rules, so Open stays
    // allowed for it.
    val isQualy = raceMode == "qualy"
    // minutes: null = invalid, 0 = open (not allowed for qualifying).
    val minutes = when (lengthMode) {
        "open" -> if (isQualy) null else 0
        "custom" -> customLength.toIntOrNull()?.takeIf { it in 1..360 }
        else -> presetMinutes
    }

    Column(modifier = Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar(if (league != null) "League race" else "Create a race room", onBack)
        Column(
            modifier =
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (tracks.isEmpty()) {
                Text("Add a track first: everyone in the room races on its timing lines.", style = bodyStyle)
            } else {
                if (league != null) {
                    Text("A round of league $league: finished races score points in its standings.", style = bodyStyle)
                }
                Text("Track", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    for (t in tracks) {
                        Choice(t.name, "${t.splits.size} splits", selectedTrack == t.id) { selectedTrack = t.id }
                    }
                }
                Text("Session", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    Choice(
                        "Qualifying + race",
                        "Qualifying, then the grid, then the race, without leaving the kart. It moves on by itself: qualifying ends on time, the race starts when the karts launch.",
                        raceMode == "qualy_race",
                    ) { raceMode = "qualy_race" }
                    Choice("Race", "Order by laps and distance. If you drive, the race starts when the karts launch from the grid", raceMode == "race") { raceMode = "race" }
                    Choice("Qualifying", "Order by best lap", raceMode == "qualy") {
                        raceMode = "qualy"
                        // Pure qualifying cannot be open-ended, so leaving "open" selected here
                        // would make minutes null and hide the Open chip, leaving the button
                        // disabled with no visible choice to undo.
                        if (lengthMode == "open") lengthMode = "preset"
                    }
                }
                if (raceMode == "qualy_race") {
                    Text("Qualifying", style = headingStyle)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // qualyMinutes is always passed to createRoom, even when the session mode
                        // hides these chips.
                        for (m in listOf(5, 8, 10, 15)) {
                            Chip("$m min", qualyMinutes == m) { qualyMinutes = m }
                        }
                    }
                }
                Text(if (isQualy) "Length" else "Race length", style = headingStyle)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (m in listOf(10, 15, 20, 30)) {
                        // presetMinutes survives switching to Other or Open, so going back to
                        // preset restores the last chip.
                        val selected = lengthMode == "preset" && presetMinutes == m
                        Chip("$m min", selected) {
                            presetMinutes = m
                            lengthMode = "preset"
                        }
                    }
                    Chip("Other", lengthMode == "custom") { lengthMode = "custom" }
                    // Hidden in qualifying, matching the null value "open" gives there.
                    if (!isQualy) Chip("Open", lengthMode == "open") { lengthMode = "open" }
                }
                if (lengthMode == "custom") {
                    OutlinedTextField(
                        value = customLength,
                        onValueChange = { customLength = it.filter(Char::isDigit).take(3) },
                        modifier = Modifier.width(240.dp),
                        label = { Text("Minutes (max. 360)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                Text(
                    when {
                        isQualy -> "Laps started before time runs out still count."
                        lengthMode == "open" ->
                            "No set length: the race ends when the race director finishes it, or when every kart has stopped for 5 minutes."
                        else ->
                            "If the marshals show the flag late, nothing is cut: the race runs on and each driver's result is their last lap before the pits."
                    },
                    style = smallStyle,
                )
                OutlinedTextField(
                    value = roomName,
                    onValueChange = { roomName = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Room name (optional)") },
                    singleLine = true,
                )
                Text("You", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    Choice("I'm driving", "You race in the room too", isDriving) { isDriving = true }
                    Choice(
                        "I'm the race director",
                        "You run the sessions from outside the track and don't drive",
                        !isDriving,
                    ) { isDriving = false }
                }
                OutlinedTextField(
                    value = driverName,
                    onValueChange = { driverName = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your name") },
                    singleLine = true,
                )
                if (isDriving) {
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it.filter(Char::isLetterOrDigit).take(6) },
                        modifier = Modifier.width(240.dp),
                        label = { Text("Driver PIN (optional)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                Text(
                    "The room keeps everyone's position only while it runs. People with the spectator link see the live map and order.",
                    style = smallStyle,
                )
                // Shown only in the branch with tracks, so an error never appears on the
                // empty-track message.
                error?.let { Text(it, style = bodyStyle.copy(color = Kd.loss)) }
            }
        }
        // Stays disabled while creating, when no track is picked (always so with an empty track
        // list), when the name is blank or when minutes is null (Open in qualifying, or a custom
        // value that is empty or outside 1..360).
        PrimaryButton(
            if (creating) "Creating…" else "Create room",
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp),
            enabled = !creating && selectedTrack != null && driverName.isNotBlank() && minutes != null,
        ) {
            // The flag and error are passed as setter lambdas because they are local delegated
            // state that createRoom cannot assign directly.
            createRoom(
                tracks, scope, selectedTrack, { creating = it }, { error = it },
                store, api, minutes, league, driverName, raceMode, roomName,
                qualyMinutes, isDriving, pin, go,
            )
        }
    }
}
