package org.braleza.kartdelta.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store

@Composable
fun RoomCreateScreen(store: Store, api: KdApi, tracks: List<Track>, onBack: () -> Unit, onCreated: (RoomState) -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on the first track; an empty list leaves no track selected.
    var trackId by remember { mutableStateOf(tracks.firstOrNull()?.id ?: "") }
    var mode by remember { mutableStateOf("ffa") }
    var captains by remember { mutableStateOf(2) }
    var playersPerTeam by remember { mutableStateOf(5) }
    var sizeMode by remember { mutableStateOf("preset") }
    var customSize by remember { mutableStateOf("") }
    var loadout by remember { mutableStateOf("") }
    var fairness by remember { mutableStateOf(false) }
    var bestOf by remember { mutableStateOf("BO1") }
    var captainSeed by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    val presets = listOf(
        "Casual 5v5" to 5,
        "Competitivo 4v4" to 4,
    )
    val requesterPhone = store.current().phoneE164
    // Team size comes from the chosen preset, or from the custom field otherwise.
    val teamSize: Int? = if (sizeMode == "preset") playersPerTeam else customSize.toIntOrNull()
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {
        Row { Button(onClick = onBack) { Text("← Voltar") } }
        Text("Capitães")
        Row { listOf(1,2,3,4).forEach { n -> RadioButton(captains == n, { captains = n }); Text(n.toString()); Spacer(Modifier.width(8.dp)) } }
        Text("Preset")
        presets.forEach { (name, size) ->
            Row { RadioButton(sizeMode == "preset" && playersPerTeam == size, { sizeMode = "preset"; playersPerTeam = size }); Text(name) }
        }
        // Any keystroke switches to custom sizing. Only digits are kept, so toIntOrNull yields
        // null only for an empty field or a value too big for Int, e.g. "99999999999".
        OutlinedTextField(value = customSize, onValueChange = { v -> sizeMode = "custom"; customSize = v.filter(Character::isDigit) }, label = { Text("Jogadores por time") })
        Text("Modo de pontuação")
        Row { Button(onClick = { mode = "ffa" }) { Text("Coletivo") }; Button(onClick = { mode = "solo" }) { Text("Solo (Contra Todos)") } }
        Text("BO1/BO3")
        Row { Button(onClick = { bestOf = "BO1" }) { Text("BO1") }; Button(onClick = { bestOf = "BO3" }) { Text("BO3") } }
        Text("Pista de partida")
        tracks.forEach { pick -> Row { RadioButton(trackId == pick.id, { trackId = pick.id }); Text(pick.id) } }
        OutlinedTextField(value = loadout, onValueChange = { loadout = it }, label = { Text("Loadout da pista (opcional)") })
        Row { Checkbox(fairness, { fairness = it }); Text("Balanceamento justo") }
        OutlinedTextField(value = captainSeed, onValueChange = { captainSeed = it }, label = { Text("Seed do capitão (opcional)") })
        msg?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while a request is running, so repeated taps cannot create several rooms.
        Button(enabled = !loading, onClick = {
            val track = tracks.first { it.id == trackId }
            loading = true
            msg = null
            scope.launch {
                runCatching {
                    val body = RoomCreateBody(
                        requesterPhone = requesterPhone,
                        playersPerTeam = teamSize,
                        captains = captains,
                        mode = mode,
                        bestOf = bestOf,
                        trackId = track.id,
                        fairness = fairness,
                        trackLoadout = loadout.ifBlank { null },
                        captainSeed = captainSeed.ifBlank { null },
                    )
                    // getOrThrow turns an API failure into an exception, so onFailure shows its
                    // message.
                    api.createRoom(body).getOrThrow()
                }.onSuccess { onCreated(it) }
                    .onFailure { msg = it.message ?: "Falha ao criar sala" }
                // Runs after success or failure, re-enabling the button. onCreated has already
                // been called by this point.
                loading = false
            }
        }) { Text(if (loading) "Criando…" else "Criar sala") }
    }
}
