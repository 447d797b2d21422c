package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.RoomInfo
import org.braleza.kartdelta.session.Store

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
	val api = remember { KdApi(store) }
	val scope = rememberCoroutineScope()
	var code by rememberSaveable { mutableStateOf(initialCode.orEmpty()) }
	// Held with plain remember, unlike code, name and pin, so after the activity is recreated the
	// screen returns to the code form.
	var room by remember { mutableStateOf<RoomInfo?>(null) }
	var name by rememberSaveable { mutableStateOf(store.driverName) }
	var pin by rememberSaveable { mutableStateOf("") }
	var busy by remember { mutableStateOf(false) }
	var error by remember { mutableStateOf<String?>(null) }

	// Looks the typed code up and shows the room it belongs to.
	fun look() {
		// Without a driver name the lookup is not attempted; the driver is sent to the account
		// screen instead.
		if (store.driverName.isBlank()) {
			go(Screen.Account)
			return
		}
		busy = true
		error = null
		scope.launch {
			val info = api.getRoom(code)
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
		// Keyed on initialCode, so it runs once per passed-in code, not on every recomposition.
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
			// Copied to a local so the smart cast to non-null works on the delegated state.
			val current = room
			if (current == null) {
				Text("Type the room code, or scan the QR code on the organiser's phone.",
					style = bodyStyle)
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
					PrimaryButton(
						if (busy) "Looking…" else "Find room",
						enabled = !busy && code.length == 6,
						onClick = { look() },
					)
				}
			} else {
				Text(current.name, style = titleStyle)
				// A duration of 0 or less is left out, giving for example "Track · race · status"
				// rather than "Track · race, 20 min · status".
				Text("${current.track.name} · ${if (current.isRace) "race" else "qualifying"}" +
					(if (current.durationMin > 0) ", ${current.durationMin} min" else "") +
					" · ${statusWords(current.status)}", style = bodyStyle)
				val rows = current.members.joinToString { it.name }
				// An empty member list gives an empty string, shown as "nobody yet".
				Text("Drivers: " + rows.ifBlank { "nobody yet" }, style = smallStyle)
				OutlinedTextField(name, onValueChange = { name = it.take(24) },
					label = { Text("your name") }, singleLine = true,
					modifier = Modifier.fillMaxWidth())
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
		// Placed outside the scrolling column so it stays at the bottom, clear of the navigation
		// bar.
		room?.let { current ->
			PrimaryButton(
				if (busy) "Joining…" else "Agree and join",
				enabled = !busy && name.isNotBlank(),
				onClick = {
					busy = true
					scope.launch {
						val result = api.joinRoom(current.code, name.ifBlank { store.driverName }, pin)
						// Cleared before the result is handled, so after a failure the button can
						// be pressed again.
						busy = false
						result.fold(
							onSuccess = {
								Orchestrator.startRoom(store.serverUrl, current.code, current.isRace)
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
