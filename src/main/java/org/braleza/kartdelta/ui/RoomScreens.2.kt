package org.braleza.kartdelta.ui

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

/** A hub entry: create or join a race room, open leagues, and the most recent saved rooms. */
@Composable
fun RoomsSection(s: Store, refreshKey: Int, go: (Screen) -> Unit) {
    val api = remember { KdApi(s) }
    val rooms = remember(refreshKey) {
        // Only the first five saved codes are tried, and codes with no stored JSON or that fail to
        // decode are dropped, so fewer than five rows can show. The list is re-read only when
        // refreshKey changes.
        s.roomCodes().take(5).mapNotNull { s.roomJson(it)?.let(api::decodeRoom) }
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
    // The list block is drawn only when at least one saved room decoded.
    if (rooms.isNotEmpty()) {
        Column(Modifier.fillMaxWidth().background(Kd.paper)) {
            rooms.forEachIndexed { i, r ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp)
                    .background(Kd.rule))
                Column(
                    Modifier.fillMaxWidth()
                        .clickable { go(Screen.Room(r.code)) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    Text("${r.name} · ${r.code}",
                        style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                    Text("${r.track.name}, ${statusWords(r.status)}", style = smallStyle)
                }
            }
        }
    }
}

/** Plain words for what the session does. */
private fun formatWords(r: org.braleza.kartdelta.session.RoomInfo): String {
    // A duration of zero or less means no time limit, shown as an open race.
    val race = if (r.durationMin > 0) "race ${r.durationMin} min" else "open race"
    // For example, "qualy_race" with qualyMin 10 and durationMin 20 gives "qualifying 10 min +
    // race 20 min". "qualy" with no duration gives just "qualifying". Unknown formats fall back to
    // the race wording.
    val format = when (r.format) {
        "qualy" -> "qualifying" + if (r.durationMin > 0) " ${r.durationMin} min" else ""
        "qualy_race" -> "qualifying ${r.qualyMin} min + $race"
        else -> race
    }
    return format
}

/** Plain words for where the session sits right now. */
private fun phaseWords(r: org.braleza.kartdelta.session.RoomInfo): String = when (r.phase) {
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
    r: org.braleza.kartdelta.session.RoomInfo,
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
        // Checked before hasQualy, so this longer driving text appears only for a race without
        // qualifying. With qualifying, the next branch wins whether or not the director is
        // driving.
        r.isRace && !r.hasQualy && driving ->
            "Call the session when the karts go out. For the race, press Race in the pits: " +
                "it starts by itself when the karts launch from the grid. If the karts stop " +
                "together for 20 seconds and launch again before a full lap, the race clock " +
                "starts again from there. A spin or a crash doesn't restart it."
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
 * Any status other than "lobby" or "live", including an unknown one, reads as finished.
 */
private fun statusWords(status: String) = when (status) {
    "lobby" -> "waiting for the start"
    "live" -> "racing now"
    else -> "finished"
}
