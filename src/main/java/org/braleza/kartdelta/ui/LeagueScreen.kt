/*
 * Shows one league fetched by its code: the code and join link, standings, teams, rounds, and the
 * actions the driver's role allows. A LaunchedEffect keyed on code loads the league on entry,
 * registering the phone first when needed, and puts the result in league or an error in note.
 * Joining, saving classes and leaving all go through act, which lets only one call run at a time.
 * Each job function is handed the state holders it updates. Until league holds a value, the screen
 * shows only a note, a loading line or a prompt to set a name.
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.LeagueInfo
import org.braleza.kartdelta.session.LeagueRound
import org.braleza.kartdelta.session.Store

/**
 * One league: its code and join link, standings, teams and rounds. A driver who is not in it
 * can join; a member can leave; the owner sets the classes and starts a new round.
 */
@Composable
fun LeagueScreen(store: Store, code: String, onBack: () -> Unit, go: (Screen) -> Unit) {
    // The api and hasName are remembered once, so hasName reflects the driver name as it was when
    // this screen was first composed.
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()
    val hasName = remember { store.driverName.isNotBlank() }

    // league stays null until the first load succeeds. note holds an error or status line, or null
    // when there is none.
    val league = remember { mutableStateOf<LeagueInfo?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // busy is a delegated var because only this function reads and writes it. The other states are
    // MutableState objects so they can be handed to the job functions.
    var busy by remember { mutableStateOf(false) }
    val team = remember { mutableStateOf("") }
    // cls holds the class picked when joining. classes holds the owner's editable class list as
    // comma-separated text.
    val cls = remember { mutableStateOf("") }
    val classes = remember { mutableStateOf("") }

    // Every league call is signed, so a phone that never registered does so first, under its name.
    LaunchedEffect(code) {
        // With no registration and no name there is nothing to load, and the body then shows the
        // set-your-name prompt.
        if (!api.registered && !hasName) return@LaunchedEffect
        // Registering and fetching share one io block, so a failure in either step ends in
        // onFailure and shows as the note.
        io {
            if (!api.registered) api.ensureRegistered(store.driverName)
            api.league(code)
        }
            .onSuccess {
                league.value = it
                // The owner's class field starts as the league's classes joined with ", ", a form
                // that splitClasses reads back into the same list.
                classes.value = it.classes.joinToString(", ")
            }
            .onFailure { note.value = it.friendly() }
    }

    // One call at a time; the note is cleared as each one starts.
    fun act(block: suspend () -> Unit) {
        // A second call made while one is running is ignored rather than queued.
        if (busy) return
        busy = true
        note.value = null
        scope.launch {
            try {
                block()
            } finally {
                // Resetting busy in finally keeps it from staying true when the block throws.
                busy = false
            }
        }
    }

    // info is read once per composition, so every branch below sees the same league.
    val info = league.value
    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar(info?.name ?: "League", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The note shows above everything else, including the states where no league is
            // loaded.
            note.value?.let { Text(it, style = bodyStyle.copy(color = Kd.loss)) }
            if (info == null) {
                // This is the same test as in the load. Without registration and a name the load
                // never ran, so the name prompt replaces the loading line.
                if (!api.registered && !hasName) {
                    Text("Set your name first: it is how the league shows you.", style = bodyStyle)
                    PrimaryButton("Set your name", Modifier.fillMaxWidth()) { go(Screen.Account) }
                } else if (note.value == null) {
                    Text("Loading…", style = bodyStyle)
                }
                // Nothing below is drawn until a league is loaded.
                return@Column
            }

            Text(info.name, style = titleStyle)
            Column(
                Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text("League code", style = smallStyle)
                Text(info.code, style = digits(32, color = Kd.flag))
                // The join link is shown only when it is nonblank. It sits inside a
                // SelectionContainer so it can be copied.
                if (info.joinUrl.isNotBlank()) {
                    Text("Join link", style = smallStyle)
                    SelectionContainer { Text(info.joinUrl, style = bodyStyle) }
                }
            }

            // --- membership ---
            if (!info.joined) {
                Text("Join this league", style = headingStyle)
                // A registered phone can still lack a name, so joining asks for one first.
                if (!hasName) {
                    Text("Set your name first: it is how the league shows you.", style = bodyStyle)
                    PrimaryButton("Set your name", Modifier.fillMaxWidth()) { go(Screen.Account) }
                } else {
                    TeamAndClassFields(info, team, cls)
                    PrimaryButton(
                        if (busy) "Joining…" else "Join",
                        Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) {
                        // joinLeagueJob gets the team and class fields and the league and note
                        // states, so it can update the screen when it finishes.
                        act { joinLeagueJob(api, info, store, team, cls, league, note) }
                    }
                }
            } else {
                // mine keeps only the parts that are set. With team Red and no class the line
                // reads "You're in this league (team Red)."; with neither it ends at "league.".
                val mine = listOfNotNull(
                    info.myTeam?.let { "team $it" },
                    info.myClass?.let { "class $it" },
                )
                Text(
                    "You're in this league" + if (mine.isEmpty()) "." else " (" + mine.joinToString(", ") + ").",
                    style = bodyStyle,
                )
            }

            // --- standings ---
            Text("Standings", style = headingStyle)
            if (info.standings.isEmpty()) {
                Text("No standings yet.", style = bodyStyle)
            } else {
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    info.standings.forEachIndexed { i, s ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The position sits in a fixed 34dp column so the names line up across
                            // rows.
                            Text("${s.pos}", Modifier.width(34.dp), style = digits(24, color = Kd.ink))
                            Column(Modifier.weight(1f)) {
                                // The driver's own row is picked out in Kd.flag by matching s.id
                                // against info.you.
                                Text(
                                    s.name,
                                    style = bodyStyle.copy(
                                        fontWeight = FontWeight.SemiBold,
                                        color = if (s.id == info.you) Kd.flag else Kd.ink,
                                    ),
                                )
                                // Null parts drop out. For example, team Red, class Junior with
                                // classPos 2, 1 win, 3 podiums and 4 rounds gives "Red · Junior P2
                                // · 1 win · 3 podiums · 4 rounds". A class with no classPos shows
                                // as the bare class name.
                                Text(
                                    listOfNotNull(
                                        s.team,
                                        s.cls?.let { c -> s.classPos?.let { "$c P$it" } ?: c },
                                        "${s.wins} " + if (s.wins == 1) "win" else "wins",
                                        "${s.podiums} " + if (s.podiums == 1) "podium" else "podiums",
                                        "${s.rounds} " + if (s.rounds == 1) "round" else "rounds",
                                    ).joinToString(" · "),
                                    style = smallStyle,
                                )
                            }
                            Text("${s.points} pts", style = digits(20, FontWeight.SemiBold, Kd.ink))
                        }
                    }
                }
            }

            // --- teams ---
            if (info.teams.isNotEmpty()) {
                Text("Teams", style = headingStyle)
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    // Team rows follow the standings layout: position, then the team name over its
                    // drivers, then points.
                    info.teams.forEachIndexed { i, t ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("${t.pos}", Modifier.width(34.dp), style = digits(24, color = Kd.ink))
                            Column(Modifier.weight(1f)) {
                                Text(t.team, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                                Text(t.drivers.joinToString(", "), style = smallStyle)
                            }
                            Text("${t.points} pts", style = digits(20, FontWeight.SemiBold, Kd.ink))
                        }
                    }
                }
            }

            // --- rounds ---
            Text("Rounds", style = headingStyle)
            if (info.rounds.isEmpty()) {
                Text("No rounds yet.", style = bodyStyle)
            } else {
                Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                    info.rounds.forEachIndexed { i, r ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A finished round opens its results, and a round in any other
                                    // status opens the room itself; both use the round's code.
                                    go(if (r.status == "finished") Screen.RoomResults(r.code) else Screen.Room(r.code))
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                        ) {
                            Text(r.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                            // roundWords builds this line. A finished race with a winner reads
                            // "Race · finished · won by" followed by the winner.
                            Text(roundWords(r), style = smallStyle)
                        }
                    }
                }
            }

            // --- the owner's tools ---
            if (info.isOwner) {
                // New round passes this league's code on to the room creation screen.
                PrimaryButton("New round", Modifier.fillMaxWidth()) { go(Screen.RoomCreate(info.code)) }
                Text("Classes", style = headingStyle)
                OutlinedTextField(
                    value = classes.value,
                    onValueChange = { classes.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Classes (comma-separated)") },
                    singleLine = true,
                )
                SecondaryButton("Save classes", Modifier.fillMaxWidth()) {
                    // The class text is saved through act, so saving is blocked while another call
                    // runs.
                    act { setLeagueClassesJob(api, info, classes, league, note) }
                }
            }

            // Leave is offered only to members who are not the owner, and leaveLeagueJob also gets
            // onBack.
            if (info.joined && !info.isOwner) {
                SecondaryButton("Leave", Modifier.fillMaxWidth(), color = Kd.loss) {
                    act { leaveLeagueJob(api, info, onBack, note) }
                }
            }
        }
    }
}

/** "Race · finished · won by Ana". */
private fun roundWords(r: LeagueRound): String = listOfNotNull(
    if (r.kind == "qualy") "Qualifying" else "Race",
    when (r.status) {
        "lobby" -> "waiting for the start"
        "live" -> "racing now"
        else -> "finished"
    },
    r.winner?.let { "won by $it" },
).joinToString(" · ")
