/*
 * Lets a driver or race director set up, join, run and review shared race rooms against a remote
 * service, all as Compose screens driven by a Store and a KdApi built from it. A room is created
 * or found by code, then RoomScreen polls the service for it and saves each returned RoomInfo as
 * JSON in the Store under its code. RoomsSection, RoomScreen's first frame and RoomResultsScreen's
 * share card all read that saved JSON back, so a room renders before the network answers. Director
 * buttons send one phase change at a time and show the room the service returns. Going to the
 * board hands the room's track and settings to a new local session.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.braleza.kartdelta.core.CardRow
import org.braleza.kartdelta.core.ShareCards
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.Classified
import org.braleza.kartdelta.session.CreateRoom
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.session.ApiException
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.border
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.input.KeyboardCapitalization
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.RoomInfo
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.braleza.kartdelta.session.SessionHub
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.session.SessionService
import android.graphics.Bitmap
import org.braleza.kartdelta.session.ResultsResponse
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import org.braleza.kartdelta.session.RaceResults
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView

// Player slot colours, in slot order.
private val SLOT_COLORS = listOf(
    0xFF257DE0, 0xFFF47230, 0xFF00B894, 0xFFF2A600,
    0xFFEE7FAC, 0xFF008A17, 0xFF6A4CE2, 0xFFEC4647,
).map { Color(it) }

/** Pull the 6-char code out of a pasted `https://racelink.example/j/CODE` link or a bare code. */
fun roomCodeFrom(text: String): String? {
    // Trimming first lets a code or link pasted with surrounding spaces or a trailing newline
    // still match the anchored patterns below.
    val t = text.trim()
    // A join link of the shown form yields the six characters after its path, with an optional
    // trailing slash, uppercased: a link ending in "ab3xyz" gives "AB3XYZ".
    Regex("""^https://racelink\.example/j/([A-Za-z2-9]{6})/?$""").find(t)
        ?.let { return it.groupValues[1].uppercase() }
    // Anything that is not such a link is treated as a bare code and uppercased before the check,
    // so " k7m2pq " becomes "K7M2PQ".
    val code = t.uppercase()
    // A bare code must be exactly six characters of the shown alphabet: letters except I, L and O,
    // and digits 2 to 9. "ABC1DE" returns null because of the 1, and so does a five-character
    // code.
    return code.takeIf { Regex("""^[A-HJKMNP-Z2-9]{6}$""").matches(it) }
}


/**
 * Only an ApiException's own message reaches the user. Any other throwable, or an ApiException
 * whose message is null, gets the generic retry text.
 */
fun Throwable.friendly(): String =
    (this as? ApiException)?.message ?: "Something went wrong. Try again."

/** A hub entry: create or join a race room, open leagues, and the most recent saved rooms. */
@Composable
fun RoomsSection(store: Store, refreshKey: Int, go: (Screen) -> Unit) {
    // One KdApi per composition of this section, built over the same Store the rest of the screen
    // reads.
    val api = remember { KdApi(store) }
    // Recomputed only when refreshKey changes, so the caller bumps it to pick up newly saved
    // rooms. The list takes the first five codes and then drops any code whose saved JSON is
    // missing or does not decode, so it can show fewer than five.
    val rooms = remember(refreshKey) {
        store.roomCodes().take(5).mapNotNull { store.roomJson(it)?.let(api::decodeRoom) }
    }
    Text("Race room", style = headingStyle)
    Text(
        "Everyone in the race on one live order, with a link for the people watching.",
        style = smallStyle,
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PrimaryButton("Create room", Modifier.weight(1f)) { go(Screen.RoomCreate()) }
        SecondaryButton("Join room", Modifier.weight(1f)) { go(Screen.RoomJoin(null)) }
    }
    SecondaryButton("Leagues: your group's season", Modifier.fillMaxWidth()) {
        go(Screen.Leagues())
    }
    // With no saved rooms the list block is not drawn at all, leaving just the buttons.
    if (rooms.isNotEmpty()) {
        Column(Modifier.fillMaxWidth().background(Kd.paper)) {
            // A one-pixel rule goes between rows only, never above the first.
            rooms.forEachIndexed { i, r ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp)
                    .background(Kd.rule))
                // Tapping a row opens that room by code, and RoomScreen then renders it from the
                // same saved JSON before its first poll.
                Column(
                    Modifier.fillMaxWidth()
                        .clickable { go(Screen.Room(r.code)) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    Text("${r.name} · ${r.code}",
                        style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                    // The list uses the coarse status, not the phase, so it shows only one of
                    // three states.
                    Text("${r.track.name}, ${statusWords(r.status)}", style = smallStyle)
                }
            }
        }
    }
}

/** Plain words for what the session does. */
private fun formatWords(r: RoomInfo): String {
    // The race part is shared by both race formats. A durationMin of 0 or less means no set
    // length.
    val race = if (r.durationMin > 0) "race ${r.durationMin} min" else "open race"
    // Worked cases: qualy_race with qualyMin 8 and durationMin 20 reads "qualifying 8 min + race
    // 20 min". Qualy with 0 minutes reads just "qualifying". Race with 0 reads "open race".
    return when (r.format) {
        "qualy" -> "qualifying" + if (r.durationMin > 0) " ${r.durationMin} min" else ""
        "qualy_race" -> "qualifying ${r.qualyMin} min + $race"
        else -> race
    }
}

/** Plain words for where the session sits right now. */
private fun phaseWords(r: RoomInfo): String = when (r.phase) {
    "practice" -> "practice"
    "qualy" -> "qualifying"
    "grid" -> "on the grid"
    "race" -> if (r.endsAt != null && System.currentTimeMillis() > r.endsAt) {
        "racing past the time"
    } else {
        "racing now"
    }
    "finished" -> "finished"
    else -> "waiting for the start"
}

/** Guidance for the race director in the room's current phase. */
private fun directorHelp(
    r: RoomInfo,
    driving: Boolean,
): String = when (r.phase) {
    "grid" -> "The race starts by itself when the karts launch together. If it doesn't " +
        "(a rolling start), start it here."
    "practice" -> "Practice: ordered by best lap and kept out of the results. " +
        "Call qualifying or the race when you're ready."
    "qualy" -> if (r.qualyMin > 0) {
        "Qualifying ends by itself after ${r.qualyMin} minutes. Restart it, " +
            "or call the race now: it waits on the grid."
    } else {
        "Qualifying runs until you call the race, which then waits on the grid."
    }
    "lobby" -> when {
        // This first lobby case applies only to a plain race with no qualifying when the director
        // is also on the grid. It is the case where RoomScreen's Race button sends the room to the
        // grid rather than straight to racing.
        r.isRace && !r.hasQualy && driving ->
            "Call the session when the karts go out. For the race, press Race in the pits: " +
                "it starts by itself when the karts launch from the grid. If the karts stop " +
                "together for 20 seconds and launch again before a full lap, the race clock " +
                "starts again from there. A spin or a crash doesn't restart it."
        // Checked before the fallback, so any format with qualifying shows its minute count even
        // when the director drives.
        r.hasQualy -> "Call the session when the karts go out: practice, qualifying " +
            "(${r.qualyMin} minutes, then it ends by itself) or the race. The race waits on " +
            "the grid and starts when the karts launch."
        else -> "Call the session when the karts go out: practice, qualifying or the race. " +
            "The race waits on the grid and starts when the karts launch."
    }
    else -> "The race runs on past its time until the karts stop in the pits, " +
        "then the room closes by itself. Finish it here to end it now."
}

/**
 * Any status other than "lobby" or "live", including an unknown one, reads as "finished".
 */
private fun statusWords(status: String) = when (status) {
    "lobby" -> "waiting for the start"
    "live" -> "racing now"
    else -> "finished"
}

/**
 * The form for a new room: track, session format, qualifying and race length, name, role, driver
 * name and PIN. Every field is local state until Create is pressed, which hands everything to
 * createRoom.
 */
@Composable
fun RoomCreateScreen(
    store: Store,
    league: String? = null,
    onBack: () -> Unit,
    go: (Screen) -> Unit,
) {
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    val tracks = remember { store.tracks() }
    // Defaults to the first stored track. It is null when there are none, and that keeps the
    // Create button disabled.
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
    // The busy flag and the error use plain remember, so they reset when the activity is
    // recreated, while the form fields survive through rememberSaveable.
    var creating by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Worked values for minutes, derived below: preset 20 gives 20; custom "45" gives 45; custom
    // "0", "400" or an empty field gives null; Open gives 0 for a race and null for qualifying. A
    // null value disables Create.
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
            // With no tracks only this message is shown, and selectedTrack stays null, so Create
            // can never be pressed.
            if (tracks.isEmpty()) {
                Text("Add a track first: everyone in the room races on its timing lines.", style = bodyStyle)
            } else {
                if (league != null) {
                    Text("A round of league $league: finished races score points in its standings.", style = bodyStyle)
                }
                Text("Track", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    for (t in tracks) {
                        // Selection is by track id; the subtitle shows how many split lines the
                        // track has.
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
                        // Qualifying cannot be open, so leaving race mode while on Open falls back
                        // to the last preset length. Without this the minutes value would become
                        // null and silently disable Create.
                        if (lengthMode == "open") lengthMode = "preset"
                    }
                }
                // The qualifying length chips appear only for the combined format. qualyMinutes
                // keeps its value otherwise, but createRoom sends it only for qualy_race.
                if (raceMode == "qualy_race") {
                    Text("Qualifying", style = headingStyle)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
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
                        // A preset chip is highlighted only in preset mode, so choosing Other or
                        // Open un-highlights them while presetMinutes keeps the last pick.
                        val selected = lengthMode == "preset" && presetMinutes == m
                        Chip("$m min", selected) {
                            presetMinutes = m
                            lengthMode = "preset"
                        }
                    }
                    Chip("Other", lengthMode == "custom") { lengthMode = "custom" }
                    if (!isQualy) Chip("Open", lengthMode == "open") { lengthMode = "open" }
                }
                if (lengthMode == "custom") {
                    // The field keeps at most three digits; the 1 to 360 range is enforced where
                    // minutes is derived, not here.
                    OutlinedTextField(
                        value = customLength,
                        onValueChange = { customLength = it.filter(Char::isDigit).take(3) },
                        modifier = Modifier.width(240.dp),
                        label = { Text("Minutes (max. 360)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // The hint follows the chosen format and length mode, so it changes as the chips
                // are tapped.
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
                // Capped at 40 characters. A blank name is replaced by the track name when the
                // room is created.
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
                // Prefilled from the stored driver name and capped at 24 characters. A blank name
                // keeps Create disabled.
                OutlinedTextField(
                    value = driverName,
                    onValueChange = { driverName = it.take(24) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your name") },
                    singleLine = true,
                )
                if (isDriving) {
                    // The PIN is offered only to a driving creator. Input keeps letters and digits
                    // up to six, even though the keyboard asks for numbers.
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
                error?.let { Text(it, style = bodyStyle.copy(color = Kd.loss)) }
            }
        }
        PrimaryButton(
            if (creating) "Creating…" else "Create room",
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp),
            enabled = !creating && selectedTrack != null && driverName.isNotBlank() && minutes != null,
        ) {
            // State is passed in as setter lambdas so the request can update the busy flag and
            // error after it completes.
            createRoom(
                tracks, scope, selectedTrack, { creating = it }, { error = it },
                store, api, minutes, league, driverName, raceMode, roomName,
                qualyMinutes, isDriving, pin, go,
            )
        }
    }
}

/** One option of a list: its title and what it means, marked when selected. */
@Composable
internal fun Choice(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // A filled dot marks the selected option, and the title takes the same marked colour. The
    // whole row is the tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(14.dp).background(if (selected) Kd.flag else Kd.rule, CircleShape))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = bodyStyle.copy(color = if (selected) Kd.flag else Kd.ink, fontWeight = FontWeight.SemiBold))
            Text(subtitle, style = smallStyle.copy(color = Kd.steel))
        }
    }
}

/** Creates the room on the service, joins it when this device drives, and opens it. */
private fun createRoom(
    tracks: List<Track>, scope: CoroutineScope, selectedTrack: String?, setCreating: (Boolean) -> Unit,
    setError: (String?) -> Unit, store: Store, api: KdApi, minutes: Int?, league: String?, driverName: String,
    raceMode: String, roomName: String, qualyMinutes: Int, isDriving: Boolean, pin: String, go: (Screen) -> Unit,
) {
    // An id that matches no track returns before the busy flag is set, so nothing happens and no
    // error is shown.
    val track = tracks.firstOrNull { it.id == selectedTrack } ?: return
    setCreating(true)
    setError(null)
    // Steps run in order inside one block: save the name, register, create, join if driving, save
    // the room locally. Any throw skips the rest and lands in onFailure.
    scope.launch {
        io {
            store.driverName = driverName
            api.ensureRegistered(driverName)
            // The room type is "qualy" only for pure qualifying; both race formats send "race",
            // and the full choice travels in format. minutes is non-null here because Create was
            // enabled, so the 0 fallback is not reached.
            val created = api.createRoom(CreateRoom(
                roomName.ifBlank { track.name }, if (raceMode == "qualy") "qualy" else "race", track.id, track,
                durationMin = minutes ?: 0, leagueCode = league, format = raceMode,
                qualyMin = if (raceMode == "qualy_race") qualyMinutes else 0, pin = pin.ifBlank { null },
            ))
            // A driving creator joins as a member and keeps the room returned by join. A director
            // keeps the created room without joining.
            val room = if (isDriving) api.join(created.code, driverName, null, pin.ifBlank { null }) else created
            // Saving before navigating lets RoomScreen draw the room on its first frame.
            store.saveRoom(room.code, api.encodeRoom(room))
            room
        }.onSuccess { go(Screen.Room(it.code)) }.onFailure { setError(it.friendly()) }
        // Runs after either outcome, so the button comes back even after a failure.
        setCreating(false)
    }
}

/**
 * Joining a race room: find by code (or by the QR code on the organiser's
 * phone), check the room, and join.
 */
@Composable
fun RoomJoinScreen(
	store: Store,
	initialCode: String?,
	onScanQr: () -> Unit,
	onBack: () -> Unit,
	go: (Screen) -> Unit,
) {
	// Same pattern as the create screen: one KdApi per composition, and a coroutine scope that
	// lives as long as this screen.
	val api = remember { KdApi(store) }
	val scope = rememberCoroutineScope()
	var code by rememberSaveable { mutableStateOf(initialCode.orEmpty()) }
	var room by remember { mutableStateOf<RoomInfo?>(null) }
	var name by rememberSaveable { mutableStateOf(store.driverName) }
	var pin by rememberSaveable { mutableStateOf("") }
	var busy by remember { mutableStateOf(false) }
	var error by remember { mutableStateOf<String?>(null) }

	// Looks the typed code up and shows the room it belongs to.
	fun look() {
		// Looking a room up needs a stored driver name, so without one the user is sent to the
		// account screen first.
		if (store.driverName.isBlank()) {
			go(Screen.Account)
			return
		}
		busy = true
		error = null
		scope.launch {
			// Registration happens only on the first lookup that needs it. Every failure, whether
			// a bad code, no network or failed registration, becomes null and shows the same "no
			// room" message.
			val info = io { if (!api.registered) api.ensureRegistered(store.driverName); api.room(code) }.getOrNull()
			busy = false
			if (info == null) {
				error = "No room with that code."
			} else if (info.finished) {
				error = "This race is over."
			} else {
				room = info
			}
		}
	}

	// A code passed in is looked up straight away, once the driver has a name.
	LaunchedEffect(initialCode) {
		// Runs once per initialCode and only when a name exists. An opened link without a name
		// waits for the user to press Find.
		if (initialCode != null && store.driverName.isNotBlank()) {
			look()
		}
	}

	Column(
		Modifier.fillMaxSize().background(Kd.concrete),
		horizontalAlignment = Alignment.Start,
	) {
		TopBar("Join a race room", onBack)
		Column(
			Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp),
			verticalArrangement = Arrangement.spacedBy(12.dp),
		) {
			// Reading the state into a local lets the else branch use the room without repeated
			// null checks.
			val current = room
			if (current == null) {
				Text("Type the room code, or scan the QR code on the organiser's phone.",
					style = bodyStyle)
				// Typed input is uppercased and stripped to letters and digits, up to six
				// characters.
				OutlinedTextField(
					value = code,
					onValueChange = { code = it.uppercase().filter(Char::isLetterOrDigit).take(6) },
					label = { Text("room code") },
					singleLine = true,
					keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
					modifier = Modifier.width(240.dp),
				)
				Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
					SecondaryButton("Scan QR", onClick = onScanQr)
					// Find is enabled only at exactly six characters and while no lookup is
					// running.
					PrimaryButton(
						if (busy) "Looking…" else "Find room",
						enabled = !busy && code.length == 6,
						onClick = { look() },
					)
				}
			} else {
				Text(current.name, style = titleStyle)
				Text("${current.track.name} · ${if (current.isRace) "race" else "qualifying"}" +
					(if (current.durationMin > 0) ", ${current.durationMin} min" else "") +
					" · ${statusWords(current.status)}", style = bodyStyle)
				// Names are joined with the default ", " separator. No members gives a blank
				// string, which reads "nobody yet".
				val rows = current.members.joinToString { it.name }
				Text("Drivers: " + rows.ifBlank { "nobody yet" }, style = smallStyle)
				OutlinedTextField(name, onValueChange = { name = it.take(24) },
					label = { Text("your name") }, singleLine = true,
					modifier = Modifier.fillMaxWidth())
				// An optional PIN. Blank is sent as null when joining.
				OutlinedTextField(
					value = pin,
					onValueChange = { pin = it.filter(Char::isLetterOrDigit).take(6) },
					label = { Text("room PIN (race ops code)") },
					singleLine = true,
					keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
					modifier = Modifier.width(240.dp),
				)
				// Privacy notice shown before the driver agrees to join.
				Column(
					Modifier.fillMaxWidth().background(Kd.paper)
						.border(1.dp, Kd.rule).padding(12.dp),
				) {
					Text("Joining shares your position with this room and with anyone " +
						"who has its spectator link, about once a second, only while " +
						"the race runs. Positions are deleted when it ends; your name " +
						"and lap times stay in the results.", style = smallStyle)
				}
			}
			error?.let { Text(it, style = bodyStyle.copy(color = Kd.loss)) }
		}
		// The join button exists only after a room was found, and it stays disabled while the name
		// is blank.
		room?.let { current ->
			PrimaryButton(
				if (busy) "Joining…" else "Agree and join",
				enabled = !busy && name.isNotBlank(),
				onClick = {
					busy = true
					scope.launch {
						// The name fallback uses the stored driver name should the field be blank.
						val result = io { api.join(current.code, name.ifBlank { store.driverName }, null, pin.ifBlank { null }) }
						busy = false
						// On failure the room stays on screen, so the user can fix the PIN or name
						// and try again.
						result.fold(
							onSuccess = {
								go(Screen.Room(current.code))
							},
							onFailure = { error = it.message },
						)
					}
				},
				modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(18.dp),
			)
		}
	}
}

@Composable
fun RoomScreen(store: Store, code: String, onBack: () -> Unit, go: (Screen) -> Unit) {
    // The context is needed to start share and view intents and the session service.
    val context = LocalContext.current
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    // A room the device has already seen renders from the store before
    // the first refresh.
    var room by remember { mutableStateOf(store.roomJson(code)?.let { api.decodeRoom(it) }) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Seeded from the stored pocket mode and saveable, but only written back to the Store when the
    // board is opened.
    var pocket by rememberSaveable { mutableStateOf(store.pocketMode) }

    // Poll every 3 s, or once a minute when the room is finished.
    LaunchedEffect(code) {
        // Polls until the effect leaves the composition or the code changes. A failed poll keeps
        // the last room and shows the error, and the next successful poll clears it.
        while (isActive) {
            io { api.room(code) }
                .onSuccess {
                    room = it
                    store.saveRoom(code, api.encodeRoom(it))
                    error = null
                }
                .onFailure { error = it.friendly() }
            // Reads room after this poll's update, so the poll that first sees "finished" already
            // waits the longer 60-second interval.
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
            if (r == null) {
                Text(error ?: "Loading the room…", style = bodyStyle)
                // Until a room exists, only the loading text or the last error is shown, and the
                // buttons below are skipped because r is null.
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
                // The white padded box is drawn even without a join URL, holding the space next to
                // the code.
                Box(Modifier.size(140.dp).background(Color.White).padding(6.dp)) {
                    if (r.joinUrl.isNotBlank()) {
                        // The QR image is rebuilt only when joinUrl changes, at 480 pixels, not on
                        // every three-second poll.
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

            // The embedded map appears only while the room is live and has a watch id, and
            // disappears when it finishes.
            if (r.status == "live" && r.watchId.isNotBlank()) {
                LiveMap(
                    "https://watch.example/r/${r.watchId}",
                    Modifier.fillMaxWidth().height(240.dp),
                )
            }

            // Shares the watch URL as plain text through the system chooser.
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
                    // listOfNotNull drops any kart, team or class that is null, so a bare member
                    // shows just the name.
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
                // Shown only to a member of an unfinished room. The choice stays in local state
                // until the board is opened.
                Text("Where's the phone?", style = headingStyle)
                Column(
                    modifier = Modifier.fillMaxWidth().background(Kd.paper),
                ) {
                    Choice("On a holder", "The board stays on", !pocket) { pocket = false }
                    Choice("In a pocket", "Voice callouts tell you your place and gaps", pocket) { pocket = true }
                }
            }

            // Offered only to the owner of an unfinished room without an event pass whose size is
            // below 30.
            if (r.isOwner && r.status != "finished" && !r.eventPass && r.maxDrivers < 30) {
                // passes starts at 0 and is fetched once per room code. The button stays hidden
                // until the fetch returns a positive count, and also when it fails.
                var passes by remember { mutableStateOf(0) }
                LaunchedEffect(r.code) {
                    io { api.me() }
                        .onSuccess { passes = it.entitlements?.eventPasses ?: 0 }
                }
                if (passes > 0) {
                    SecondaryButton("Use an event pass: room for 30 and the AI summary", Modifier.fillMaxWidth()) {
                        scope.launch {
                            // A successful pass returns the updated room, which replaces the shown
                            // one and is saved like a poll result.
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
                // The director counts as on the grid when any member's id equals this device's id.
                // A member with a null id never matches.
                val onGrid = r.members.any { it.id != null && it.id == store.deviceId }
                Text(directorHelp(r, onGrid), style = smallStyle)
                // The director link can be shared only when the room carries one.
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
                    // Ignoring taps while busy keeps at most one director call in flight from this
                    // screen.
                    if (busy) return
                    busy = true
                    scope.launch {
                        // On success the returned room is shown and saved at once rather than
                        // waiting for the next poll. busy clears after either outcome.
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

                // A finished room offers only its results.
                if (r.status == "finished") {
                    PrimaryButton("Results", Modifier.fillMaxWidth()) { go(Screen.RoomResults(r.code)) }
                } else {
                    if (!r.joined) {
                        SecondaryButton("Watch live", Modifier.fillMaxWidth()) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.watchUrl)))
                        }
                    } else {
                        // The label depends on whether SessionHub.active already holds a session.
                        // startSession returns early in that case.
                        val label = if (SessionHub.active.value != null) "Back to the board" else "Go to the board"
                        PrimaryButton(label, Modifier.fillMaxWidth()) {
                            // The on-screen pocket choice is written to the Store before the
                            // session starts.
                            store.pocketMode = pocket
                            startSession(store, r, context, mutableStateOf(pocket))
                        }
                    }
                    if (r.isDirector) {
                        val qualyOnly = r.format == "qualy"
                        // Worked case: a plain race, no qualifying, with the director joined, and
                        // the room in the lobby: Race sends "grid", so the clock waits for the
                        // launch. In every other case Race sends "race" directly.
                        val toRace: () -> RoomInfo =
                            if (r.phase == "lobby" && r.isRace && !r.hasQualy && r.joined) {
                                { api.setPhase(r.code, "grid") }
                            } else {
                                { api.setPhase(r.code, "race") }
                            }
                        // While racing, the only director control is Finish.
                        if (r.phase == "race") {
                            SecondaryButton(
                                if (busy) "…" else "Finish the race",
                                Modifier.fillMaxWidth(),
                                Kd.loss,
                            ) { act { api.finish(r.code) } }
                        } else {
                            // On the grid the director can start by hand, for a rolling start that
                            // the launch detection would not catch.
                            if (r.phase == "grid") {
                                PrimaryButton(
                                    if (busy) "…" else "Start the race now",
                                    Modifier.fillMaxWidth(),
                                ) { act { api.start(r.code) } }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Practice is hidden while practice runs. Qualifying is always
                                // offered and reads as a restart during qualifying.
                                if (r.phase != "practice") {
                                    SecondaryButton("Practice", Modifier.weight(1f)) {
                                        act { api.setPhase(r.code, "practice") }
                                    }
                                }
                                SecondaryButton(
                                    if (r.phase == "qualy") "Restart qualy" else "Qualifying",
                                    Modifier.weight(1f),
                                ) { act { api.setPhase(r.code, "qualy") } }
                                // Race is hidden for qualifying-only rooms and on the grid, where
                                // Start the race now takes its place.
                                if (!qualyOnly && r.phase != "grid") {
                                    SecondaryButton("Race", Modifier.weight(1f)) { act(toRace) }
                                }
                            }
                            // Closing is hidden in the lobby and uses the same finish call as
                            // Finish the race.
                            if (r.phase != "lobby") {
                                SecondaryButton(
                                    if (busy) "…" else "Close the room",
                                    Modifier.fillMaxWidth(),
                                    Kd.loss,
                                ) { act { api.finish(r.code) } }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun currentRoom(state: MutableState<RoomInfo?>): RoomInfo? = state.value
private fun currentError(state: MutableState<String?>): String? = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPocketMode(state: MutableState<Boolean>): Boolean = state.value
private fun writePocketMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun openRoomResults(go: (Screen) -> Unit, current: RoomInfo) {
    go(Screen.RoomResults(current.code))
}

private fun openWatchUrl(context: Context, current: RoomInfo) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.watchUrl)))
}

/**
 * Starts a local timing session for this room: it resolves the track, records the pocket choice,
 * finds the driver's kart and starts the session service with the new session's id.
 */
private fun startSession(
    store: Store,
    room: RoomInfo,
    context: Context,
    pocketMode: MutableState<Boolean>
) {
    // When a session is already active this returns without starting a second one. Otherwise a
    // stored track is reused only when it equals the room's copy; a differing copy is validated
    // and used, but saved only when no track with that id exists yet.
    if (SessionHub.active.value != null) return

    // Reuse the stored track only when it matches the room's copy.
    val track = store.track(room.track.id)?.takeIf { it == room.track }
        ?: TrackCodec.validate(room.track).also { imported ->
            if (store.track(imported.id) == null) store.saveTrack(imported)
        }

    store.pocketMode = readPocketMode(pocketMode)
    // The kart is taken from the first member whose name equals the stored driver name, and is
    // null when none matches.
    val myKart = room.members.firstOrNull { it.name == store.driverName }?.kart
    // The countdown is the room's duration, so an open race passes 0. The room code ties the
    // session to this room.
    val meta = store.newSession(
        track,
        ReferenceMode.SESSION_BEST,
        null,
        countdownMinutes = room.durationMin,
        kartNumber = myKart,
        pocket = readPocketMode(pocketMode),
        roomCode = room.code,
    )
    // Only the session id crosses to the service; it loads the rest from what newSession stored.
    SessionService.start(context, meta.id)
}

private fun runRoomAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: Store,
    api: KdApi,
    room: MutableState<RoomInfo?>,
    err: MutableState<String?>,
    action: () -> RoomInfo
) {
    writeBusy(busy, true)
    scope.launch {
        io { action() }
            .onSuccess { info ->
                room.value = info
                store.saveRoom(info.code, api.encodeRoom(info))
            }
            .onFailure { err.value = it.friendly() }
        writeBusy(busy, false)
    }
}

private fun startRoom(api: KdApi, current: RoomInfo) = api.start(current.code)
private fun setGridPhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "grid")
private fun finishRoom(api: KdApi, current: RoomInfo) = api.finish(current.code)
private fun setRacePhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "race")
private fun setPracticePhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "practice")
private fun setQualyPhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "qualy")

private fun invokeRoomAction(
    action: () -> RoomInfo,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: Store,
    api: KdApi,
    room: MutableState<RoomInfo?>,
    err: MutableState<String?>,
) {
    runRoomAction(scope, busy, store, api, room, err, action)
}

private fun endRoom(api: KdApi, current: RoomInfo) = api.finish(current.code)

/**
 * Results screen for a room: loads the results, polls while the AI summary is pending,
 * and shows the summary, qualifying, lap chart, classification and share actions.
 */
@Composable
fun RoomResultsScreen(store: Store, code: String, onBack: () -> Unit) {
    // The context is needed to render the share card and to start the share intent.
    val ctx = LocalContext.current
    val api = remember { KdApi(store) }
    var resp by remember { mutableStateOf<ResultsResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var shareBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Read once per code from the saved JSON. It is null for a room never saved on this device,
    // and the share card then falls back to "race", an empty track name and today's date.
    val roomInfo = remember(code) { store.roomJson(code)?.let { api.decodeRoom(it) } }

    LaunchedEffect(code) {
        // Loaded once; a failure sets error and leaves resp null.
        io { api.results(code) }.onSuccess { resp = it }.onFailure { error = it.friendly() }
        // Poll a few times while the summary is still pending; stop as soon as it is not.
        repeat(4) {
            // Repeats only while the last response says the summary is pending: at most four more
            // loads five seconds apart, so about 20 seconds. A failed first load ends it at once,
            // and a failed later load keeps the previous response.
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
            if (r == null || res == null) {
                // A null response shows the error or "Loading…". A response without results shows
                // "No results yet." unless an error is set.
                Text(error ?: if (r == null) "Loading…" else "No results yet.", style = bodyStyle)
                return@Column
            }

            // Summary lines, marked when written by AI.
            Column(
                Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Every summary line is shown, and the marker appears only when the service flags
                // the summary as AI-written.
                r.summary.forEach { Text(it, style = bodyStyle) }
                if (r.summaryKind == "ai") Text("Written by AI from the measured times.", style = smallStyle)
            }

            if (!res.qualifying?.classification.isNullOrEmpty()) {
                Text("Qualifying", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    // The non-null assertion rests on the non-empty check just above.
                    val qualy = res.qualifying!!.classification
                    qualy.forEachIndexed { i, q ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("${q.pos}", Modifier.width(34.dp),
                                style = digits(20, color = Kd.ink))
                            Text(q.name, Modifier.weight(1f), style = bodyStyle)
                            // The first qualifier's best lap takes the highlight colour.
                            Text(formatLap(q.bestLapMs),
                                style = digits(18, FontWeight.SemiBold,
                                    if (i == 0) Kd.sheetPurple else Kd.ink))
                        }
                    }
                }
            }

            // Only drawn once there are at least two laps to compare.
            if ((res.lapChart?.laps ?: 0) >= 2) {
                // Fewer than two laps, or no chart at all, skips the heading and the chart.
                Text("Positions lap by lap", style = headingStyle)
                LapChartView(res)
            }

            Text("Classification", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                res.classification.forEachIndexed { i, c ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The colour swatch comes from the driver's slot number, through
                        // driverColor.
                        Text("${c.pos}", Modifier.width(34.dp),
                            style = digits(24, color = Kd.ink))
                        // Color swatch for this driver's slot.
                        Box(Modifier.size(10.dp, 22.dp).background(driverColor(res.slots[c.id])))
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(c.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                            Text(listOfNotNull(c.kart?.let { "kart $it" }, "${c.laps} laps")
                                .joinToString(", "), style = smallStyle)
                        }
                        // Worked gaps: in qualifying, 1234 ms to pole reads "+" followed by
                        // formatLap(1234). In a race, the leader shows nothing; an unfinished
                        // driver "DNF"; a driver two laps down "+2L"; otherwise the time gap. A
                        // missing gap shows blank.
                        val gap = when {
                            res.kind == "qualy" -> c.gapPoleMs?.let { "+" + formatLap(it) }
                            i == 0 -> ""
                            !c.finished -> "DNF"
                            (c.gap?.laps ?: 0) >= 1 -> "+${c.gap!!.laps}L"
                            else -> c.gap?.ms?.let { "+" + formatLap(it) }
                        } ?: ""
                        Column(horizontalAlignment = Alignment.End) {
                            Text(gap, style = digits(20, FontWeight.SemiBold, Kd.ink))
                            // The best lap is highlighted only for the driver holding the race's
                            // fastest lap.
                            Text(formatLap(c.bestLapMs), style = digits(
                                16, FontWeight.SemiBold,
                                if (res.fastestLap?.id == c.id) Kd.sheetPurple else Kd.steel))
                        }
                    }
                }
            }

            // Share: a card built from your classification.
            val mine = res.classification.firstOrNull { it.id == r.you }
            // The share card is offered only when the caller appears in the classification.
            if (mine != null) {
                PrimaryButton("Share card", Modifier.fillMaxWidth(), onClick = {
                    shareBitmap = shareCard(res, mine, roomInfo, ctx, store)
                })
                // Preview of the built card; dismissing it clears the bitmap.
                val card = shareBitmap
                card?.let { img ->
                    val raceName = roomInfo?.name ?: "race"
                    // The second argument joins the race name and the caller's place, as in
                    // "Sprint-p3".
                    ShareCardDialog(img, "$raceName-p${mine.pos}", store.isPro,
                        onClose = { shareBitmap = null })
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


// Drivers without a slot, or with one outside the palette, are drawn in grey.
private fun driverColor(slot: Int?): Color {
    // Slots index the eight-colour palette. A null slot, or any index outside 0 to 7, is drawn in
    // grey.
    return slot?.let { SLOT_COLORS.getOrNull(it) } ?: Color(0xFF8A8F96)
}

@Composable
private fun LapChartView(results: RaceResults) {
    // Nothing is drawn without chart data.
    val chart = results.lapChart ?: return
    // Rows follow classification order, and their count sets both the canvas height and the
    // position lines.
    val ids = results.classification.map { it.id }
    val measurer = rememberTextMeasurer()
    // 40 dp plus 28 dp per driver, so five drivers give 180 dp.
    Canvas(
        Modifier.fillMaxWidth()
            .height((40 + 28 * ids.size).dp)
            .background(Kd.paper)
            .padding(10.dp),
    ) {
        val leftAxis = 22.dp.toPx()
        val rightLabel = 78.dp.toPx()
        val row = 28.dp.toPx()
        val top = 8.dp.toPx()
        // Position 1 sits at the top offset and each place below adds one row: place 3 is at 8 + 2
        // × 28 = 64 dp.
        fun y(pos: Int) = top + (pos - 1).toFloat() * row
        val laps = chart.laps
        // One horizontal rule per position, with its number at the left edge.
        for (p in 1..ids.size) {
            drawLine(
                Kd.rule,
                Offset(leftAxis, y(p)),
                Offset(size.width - rightLabel, y(p)),
                strokeWidth = 1.dp.toPx(),
            )
            drawText(measurer, "$p", Offset(0f, y(p) - 9.dp.toPx()), style = smallStyle)
        }
        for (id in ids) {
            val color = driverColor(results.slots[id])
            val positions = chart.positions[id].orEmpty()
            // A lap index is spread over the plot width between the left axis and the label space.
            // With 11 laps, lap 0 is at the left, lap 5 halfway and lap 10 at the right. maxOf
            // keeps a single lap from dividing by zero. Null positions are skipped but keep their
            // index, so the line joins the laps on either side.
            val points = positions.mapIndexedNotNull { lap, pos ->
                pos?.let {
                    Offset(
                        leftAxis + (size.width - leftAxis - rightLabel) * lap / maxOf(1, laps - 1),
                        y(it),
                    )
                }
            }
            // Consecutive points are joined into one polyline per driver.
            points.zipWithNext { a, b ->
                drawLine(color, a, b, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
            }
            // Lap dots are drawn only up to 30 laps.
            if (laps <= 30) points.forEach { drawCircle(color, 4.dp.toPx(), it) }
            // The driver's name is drawn just right of their last point, or "—" when the results
            // carry no name.
            points.lastOrNull()?.let { last ->
                drawText(measurer, results.names[id] ?: "—", Offset(last.x + 8.dp.toPx(), last.y - 10.dp.toPx()), style = smallStyle.copy(color = Kd.ink, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

/** Your race card: place, best lap, gap and every driver's line of the lap chart. */
private fun shareCard(res: RaceResults, mine: Classified, room: RoomInfo?, context: Context, store: Store): Bitmap {
    // Builds a share bitmap from the caller's classified row, the lap chart and the saved room
    // details.
    val qualy = res.kind == "qualy"
    // The winner's card shows the margin to second place, taken from P2's gap. Everyone else shows
    // their own gap. A sole finisher shows none.
    val gapFrom = if (mine.pos == 1) res.classification.getOrNull(1) else mine
    // In qualifying the gap is to pole; in a race it is the time gap, which stays null for a
    // lapped driver without one.
    val gapMs = if (qualy) gapFrom?.gapPoleMs else gapFrom?.gap?.ms
    // The date is taken from the room's start time, or now when the room or its start is unknown,
    // in US-English "d MMM yyyy" form.
    val date = SimpleDateFormat("d MMM yyyy", Locale.US).format(Date(room?.startedAt ?: System.currentTimeMillis()))
    // A gap of 1234 ms prints "1.2 s". Null positions are dropped from each chart line. The
    // per-driver rows are built only for qualifying.
    val card = ShareCards.race(
        room?.name ?: "race", "${room?.track?.name.orEmpty()}   $date",
        qualy, mine.id, mine.pos, res.classification.size,
        mine.startPos, mine.bestLapMs, res.fastestLap?.id == mine.id, gapMs?.let { "%.1f s".format(Locale.US, it / 1000.0) },
        mine.laps, res.lapChart?.laps ?: 0, res.lapChart?.positions.orEmpty().mapValues { it.value.filterNotNull() },
        if (qualy) res.classification.map { CardRow(it.pos, it.name, formatLap(it.bestLapMs), it.id == mine.id) } else emptyList(),
    )
    // Rendering takes the Pro flag, as the share dialog does.
    return ShareCardRenderer.race(context, card, store.isPro)
}

@Composable
internal fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A minimum height of 46 dp, and the whole chip is the tap target. The selected state changes
    // both the fill and the text colour.
    Box(
        Modifier.heightIn(min = 46.dp)
            .background(if (selected) Kd.flag else Kd.paper, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            style = bodyStyle.copy(
                color = if (selected) Kd.board else Kd.ink,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/**
 * Becomes this room's race director, then goes straight into it.
 */
@Composable
fun DirectorJoinScreen(store: Store, code: String, token: String, onBack: () -> Unit, go: (Screen) -> Unit) {
    // Registers with the stored name, or "Race director" when blank, claims the room with the
    // link's token, saves it and opens it.
    val api = remember { KdApi(store) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(code, token) {
        io {
            // Every step runs in one block, so a failure at any point shows its message and stays
            // on this screen.
            api.ensureRegistered(store.driverName.ifBlank { "Race director" })
            val info = api.becomeDirector(code, token)
            store.saveRoom(info.code, api.encodeRoom(info))
            info
        }.onSuccess { info -> go(Screen.Room(info.code)) }.onFailure { error = it.friendly() }
    }
    Column(Modifier.fillMaxSize().background(Kd.concrete), verticalArrangement = Arrangement.Top) {
        TopBar("Race director", onBack)
        // Shows progress until navigation happens, or the error after a failure.
        Text(
            error ?: "Opening room $code as its race director…",
            Modifier.padding(18.dp), style = bodyStyle
        )
    }
}

@Composable
private fun LiveMap(url: String, modifier: Modifier = Modifier) {
    // The embed and lang query parameters are appended to the watch URL and recomputed only when
    // the URL changes.
    val targetUrl = remember(url) {
        val parsed = Uri.parse(url)
        parsed.buildUpon()
            .appendQueryParameter("embed", "1")
            .appendQueryParameter("lang", "en")
            .build()
            .toString()
    }
    Box(
        modifier = modifier
            .background(Kd.paper)
            .border(1.dp, Kd.rule)
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(android.graphics.Color.rgb(17, 18, 20))
                    // JavaScript is on for the map page, while file and content access are off.
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // Setting a WebViewClient keeps link navigation inside this view.
                    webViewClient = object : WebViewClient() {}
                    // The page is loaded once, when the view is created. onRelease destroys the
                    // WebView when it leaves the composition.
                    loadUrl(targetUrl)
                }
            },
            modifier = Modifier.matchParentSize(),
            onRelease = { webView -> webView.destroy() }
        )
        // Overlay that takes the pointer input over the map
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    // The overlay lies over the whole map and reads pointer events in an endless
                    // loop while it is shown.
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                }
        )
    }
}

private fun lapChartY(topY: Float, verticalSpacing: Float, index: Int): Float =
    topY + (index - 1) * verticalSpacing
