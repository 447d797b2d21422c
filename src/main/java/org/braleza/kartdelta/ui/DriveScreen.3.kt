package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.braleza.kartdelta.core.CoachReading
import org.braleza.kartdelta.core.Flash
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.zoneName
import org.braleza.kartdelta.session.RoomBoard

// Panel showing where the driver stands: the predicted lap when not sharing,
// otherwise the race room's state, grid, qualifying place or gaps.
@Composable
private fun AroundYou(snap: LiveSnapshot, team: BoardTeam, modifier: Modifier) {
    // Reading the board once into a local lets the null checks smart-cast it and keeps every
    // branch on the same value.
    val b: RoomBoard? = team.board
    BoxWithConstraints(
        modifier
            .background(Kd.board)
            .padding(start = 16.dp, top = 8.dp, end = 14.dp, bottom = 8.dp)
    ) {
        // These bounds are measured inside the padding and passed on so each block can size its
        // digits to the space left.
        val height = maxHeight
        val width = maxWidth
        // Order matters: not sharing always shows the prediction, even with a board present; lobby
        // is checked before phase; grid without a place gets a message; qualifying goes to
        // QualyPlaceBlock even when pos is null, because the pos check comes after it.
        if (!team.sharing) {
            PredictedBlock(snap, height, width)
        } else if (b == null) {
            AroundMessage("RACE ROOM", "Connecting\u2026")
        } else if (b.status == "lobby") {
            AroundMessage("WAITING FOR THE START", "Your place shows once the session starts")
        } else if (b.phase == "grid" && b.pos == null) {
            AroundMessage("GRID", "The race starts when the karts launch together")
        } else if (b.phase == "grid") {
            GridBlock(b, height, width)
        } else if (b.kind == "qualy") {
            QualyPlaceBlock(b, height, width)
        } else if (b.pos == null) {
            AroundMessage("RACE", "Your place shows once you're timed")
        } else {
            GapsBlock(b, height, width)
        }
        // Drawn after the block, so the badge sits on top of it in the top-end corner; it never
        // shows before a board exists.
        if (b != null && !b.online) {
            Text(
                "ROOM OFFLINE",
                Modifier
                    .align(Alignment.TopEnd)
                    .background(Kd.flag)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                style = label(18.sp, Kd.board)
            )
        }
    }
}

@Composable
private fun AroundMessage(title: String, detail: String) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, maxLines = 1, style = label(24.sp, Kd.chalk))
        Text(detail, style = label(22.sp, Kd.label))
    }
}

@Composable
private fun PredictedBlock(snapshot: LiveSnapshot, height: Dp, width: Dp) {
    val lapFlash: Flash? = snapshot.flash?.takeIf { it.isLap }
    // Coaching is shown only right after a lap flash with a known zone.
    var coach: CoachReading? = snapshot.coach
    if (coach == null || lapFlash == null || coach.lapZone < 0) {
        coach = null
    }
    val predicted = formatLap(snapshot.predictedLapMs)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Text("Predicted lap", style = label(22.sp, Kd.label))
        Text(
            predicted,
            maxLines = 1,
            style = fitDigits(height * 0.5f, width * 0.95f, predicted.length, Kd.chalk)
        )
        if (coach != null) {
            Text(
                "Most lost that lap: " + zoneName(coach.lapZone) + " +" + formatLap(coach.lapLossMs),
                maxLines = 1,
                style = label(21.sp, Kd.flag)
            )
        } else if (snapshot.referenceLapMs != null) {
            Text(
                "Racing a " + formatLap(snapshot.referenceLapMs),
                maxLines = 1,
                style = label(21.sp, Kd.label)
            )
        } else {
            Text(
                "This lap sets your reference",
                maxLines = 1,
                style = label(21.sp, Kd.label)
            )
        }
    }
}
