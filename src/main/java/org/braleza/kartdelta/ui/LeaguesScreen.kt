/*
 * Lists the leagues this phone belongs to, looks a league up by its six-character code and joins
 * it, and creates new leagues. On entry one LaunchedEffect loads the list, skipping the call for
 * an unregistered phone. A second one, keyed on joinCode, looks the code up at once when a link
 * supplied a full code and the driver has a name. The lookup, join and create steps share one busy
 * flag and one note, and the join and create jobs receive those states so they can report back.
 * TeamAndClassFields is shared with LeagueScreen's join form.
 */
package org.braleza.kartdelta.ui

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.LeagueInfo
import org.braleza.kartdelta.session.LeagueRef
import org.braleza.kartdelta.session.Store

/**
 * Class names typed as comma-separated text: each trimmed, blanks and repeats dropped, in the
 * order typed. "Junior, Senior,, Junior " gives [Junior, Senior].
 */
internal fun splitClasses(text: String): List<String> =
    text.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

/** League codes as links and QR codes carry them: six letters or digits, uppercased. */
private fun leagueCodeInput(text: String) = text.uppercase().filter(Char::isLetterOrDigit).take(6)

/** The leagues this phone is in, creating a league, and joining one by its code. */
@Composable
fun LeaguesScreen(store: Store, joinCode: String?, onBack: () -> Unit, go: (Screen) -> Unit) {
    // hasName is remembered once, so a name set later elsewhere counts only when this screen is
    // composed anew.
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    val hasName = remember { store.driverName.isNotBlank() }

    // mine is null until loaded; an empty list means the phone is in no league.
    var mine by remember { mutableStateOf<List<LeagueRef>?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newClasses = remember { mutableStateOf("") }
    // The code from a link goes through the same normalising as typed input, so "ab-12 cd" becomes
    // "AB12CD". A null joinCode gives an empty field.
    var code by remember { mutableStateOf(leagueCodeInput(joinCode.orEmpty())) }
    var found by remember { mutableStateOf<LeagueInfo?>(null) }
    val joinTeam = remember { mutableStateOf("") }
    val joinClass = remember { mutableStateOf("") }

    // A phone that never registered is in no league yet, so there is nothing to ask for.
    LaunchedEffect(Unit) {
        if (!api.registered) {
            mine = emptyList()
            return@LaunchedEffect
        }
        // On failure mine stays null, and the note replaces the loading line.
        io { api.myLeagues() }
            .onSuccess { mine = it }
            .onFailure { note.value = it.friendly() }
    }

    // Looks the code up; registering first, as every league call is signed.
    val lookUp: () -> Unit = {
        if (!busy.value) {
            // Starting a lookup clears the previous result and the team and class fields, so
            // nothing entered for an earlier league carries over to the next one.
            busy.value = true
            note.value = null
            found = null
            joinTeam.value = ""
            joinClass.value = ""
            scope.launch {
                // The phone registers under the driver name here, but only when it has not
                // registered yet.
                io {
                    if (!api.registered) api.ensureRegistered(store.driverName)
                    api.league(code)
                }
                    .onSuccess { found = it }
                    .onFailure { note.value = it.friendly() }
                // busy is cleared after either outcome has been handled.
                busy.value = false
            }
        }
    }
    // A league link opens this screen with its code: look it up straight away.
    LaunchedEffect(joinCode) {
        // This runs on first composition and whenever joinCode changes. Without a name or a full
        // six-character code, the user has to press Find.
        if (hasName && code.length == 6) lookUp()
    }

    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Leagues", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "A season for your group: every race run as a league round scores points in its standings.",
                style = smallStyle,
            )
            note.value?.let { Text(it, style = bodyStyle.copy(color = Kd.loss)) }

            // --- my leagues ---
            Text("Your leagues", style = headingStyle)
            val list = mine
            when {
                // null with a note set means the load failed, so only the note above is shown.
                list == null -> if (note.value == null) Text("Loading…", style = bodyStyle)
                list.isEmpty() -> Text("You're in no league yet.", style = bodyStyle)
                else -> Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    list.forEachIndexed { i, league ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { go(Screen.League(league.code)) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Text(league.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                            Text(league.code, style = smallStyle)
                        }
                    }
                }
            }

            // Joining and creating show the driver's name to the league.
            if (!hasName) {
                Text("Set your name first: it is how the league shows you.", style = bodyStyle)
                PrimaryButton("Set your name", Modifier.fillMaxWidth()) { go(Screen.Account) }
                // Without a name, the join and create sections are left out.
                return@Column
            }

            // --- join by code ---
            Text("Join a league", style = headingStyle)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each edit is normalised and clears found, so the result card never belongs to a
                // code other than the one shown.
                OutlinedTextField(
                    value = code,
                    onValueChange = {
                        code = leagueCodeInput(it)
                        found = null
                    },
                    modifier = Modifier.width(200.dp),
                    label = { Text("League code") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                // Find is enabled only for a full six-character code, and only when nothing else
                // is running.
                PrimaryButton(
                    "Find",
                    enabled = !busy.value && code.length == 6,
                    onClick = lookUp,
                )
            }
            found?.let { info ->
                Column(
                    Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(info.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                    // For example "AB12CD · 1 driver" or "AB12CD · 5 drivers".
                    Text(
                        "${info.code} · ${info.members.size} " + if (info.members.size == 1) "driver" else "drivers",
                        style = smallStyle,
                    )
                }
                // A league the phone is already in offers an Open button instead of the join form.
                if (info.joined) {
                    Text("You're in this league.", style = bodyStyle)
                    PrimaryButton("Open league", Modifier.fillMaxWidth()) { go(Screen.League(info.code)) }
                } else {
                    TeamAndClassFields(info, joinTeam, joinClass)
                    PrimaryButton(
                        if (busy.value) "Joining…" else "Join league",
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) {
                        // busy and note are set here before launching, and the job receives busy
                        // along with go and note.
                        busy.value = true
                        note.value = null
                        scope.launch {
                            joinLeagueFromListJob(api, info, store, joinTeam, joinClass, go, note, busy)
                        }
                    }
                }
            }

            // --- create ---
            Text("Create a league", style = headingStyle)
            OutlinedTextField(
                value = newName.value,
                onValueChange = { newName.value = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("League name") },
                singleLine = true,
            )
            OutlinedTextField(
                value = newClasses.value,
                onValueChange = { newClasses.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Classes (optional, comma-separated)") },
                singleLine = true,
            )
            Text("With classes, each driver picks one and is also ranked within it.", style = smallStyle)
            // Create is disabled while busy or while the name is blank; the classes may stay
            // empty.
            PrimaryButton(
                if (busy.value) "Creating…" else "Create league",
                Modifier.fillMaxWidth(),
                enabled = !busy.value && newName.value.isNotBlank(),
            ) {
                busy.value = true
                note.value = null
                // createLeagueJob receives the name and class states together with go, note and
                // busy.
                scope.launch { createLeagueJob(api, store, newName, newClasses, go, note, busy) }
            }
        }
    }
}

/**
 * What a driver gives when joining: a team, which is optional and free text, and a class, one
 * of the league's when it has any.
 */
@Composable
internal fun TeamAndClassFields(info: LeagueInfo, team: MutableState<String>, cls: MutableState<String>) {
    // Team names are cut to 24 characters as they are typed.
    OutlinedTextField(
        value = team.value,
        onValueChange = { team.value = it.take(24) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Team (optional)") },
        singleLine = true,
    )
    // Teams already in the league are listed only as a hint; the team field stays free text.
    val known = info.teams.map { it.team }
    if (known.isNotEmpty()) {
        Text("Teams so far: " + known.joinToString(", "), style = smallStyle)
    }
    // Class choices appear only when the league has classes; otherwise cls is left as it is.
    if (info.classes.isNotEmpty()) {
        Text("Your class", style = headingStyle)
        Column(Modifier.fillMaxWidth().background(Kd.paper)) {
            for (c in info.classes) {
                // A class is marked as chosen when cls equals it, and tapping another class
                // replaces the earlier pick.
                Choice(c, "Ranked within $c too", cls.value == c) { cls.value = c }
            }
        }
    }
}
