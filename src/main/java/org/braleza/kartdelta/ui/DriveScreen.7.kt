package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.SplitColor
import org.braleza.kartdelta.session.RoomBoard

// ── Cells grid ────────────────────────────────────────────────────────────────

/** The 3-row on-kart screen: identity, a cell grid, then the situational band. */
@Composable
private fun CellsScreen(
    snapshot: LiveSnapshot,
    sensorCount: Int,
    lastLap: LapResult?,
    bestLapLabel: String?,
    inRoom: Boolean,
    board: RoomBoard?,
    raceLengthMinutes: Int,
    grid: RaceGrid?,
    modifier: Modifier = Modifier,
    race: RaceState? = null,
    raceLive: RaceLiveState = RaceLiveState(),
    qualy: QualyState? = null,
) {
    val racing = snapshot.state == LapSessionState.RUNNING
    val identity = RacerIdentity(snapshot, inRoom, bestLapLabel)
    // Position is recomputed only when one of these keys changes; grid and the other parameters do
    // not trigger it.
    val position = remember(snapshot, raceLive, qualy, race, board, raceLive) { resolvePosition(race, raceLive, qualy, snapshot, board) }

    Column(modifier) {
        IdentityBand(identity, sensorCount)
        if (race != null) {
            BigNumsPanel(
                race = race,
                snapshot = snapshot,
                qualy = qualy,
                position = position,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else if (qualy != null && qualy.mode == QualyMode.RANKING && qualy.order.isNotEmpty()
            && qualy.statuses.values.all { it == SlotStatus.UNMATCHED }) {
            // A ranking qualy where every slot is still unmatched shows the blank panel instead of
            // the cell grid.
            QualyBlankPanel(online = false, modifier = Modifier.weight(1f).fillMaxWidth())
        } else {
            Column(Modifier.weight(1f).fillMaxWidth()) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    DeltaCell(snapshot, Modifier.weight(1f))
                    LastCell(snapshot, Modifier.weight(0.85f))
                    BestCell(snapshot, Modifier.weight(0.85f))
                    // Solo, the position cell sits in the top row; in a room it moves to the
                    // bottom row beside the clock.
                    if (!inRoom) {
                        PositionCell(position, Modifier.weight(0.62f), grid = grid)
                    }
                }
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    PaceCell(snapshot, racing, Modifier.weight(1.6f))
                    LapsCell(snapshot, inRoom, Modifier.weight(0.75f))
                    // The board counts in seconds and the cells in milliseconds, so 90 seconds
                    // left becomes 90_000.
                    TimeCell(snapshot, board?.secondsRemaining?.times(1_000L), raceLengthMinutes, board, Modifier.weight(1f))
                    if (inRoom) {
                        PositionCell(position, Modifier.weight(0.62f), grid = grid)
                    }
                }
            }
        }
        SituationalBand(snapshot, board, race, modifier = Modifier.fillMaxWidth())
    }
}

/** Up / side / down: gain green, lose yellow, first-in-class on the blue board. */
@Composable
private fun DeltaCell(snapshot: LiveSnapshot, modifier: Modifier) {
    // Null and zero are both neutral: no colour and a dotted placeholder.
    val delta = snapshot.deltaMs
    val color = when {
        delta == null || delta == 0L -> Kd.chalk
        delta < 0 -> Kd.gain
        else -> Kd.loss
    }
    val value = when {
        delta == null -> "·····"
        delta == 0L -> "·····"
        // A negative delta is a gain, shown as its magnitude under an up arrow, so -250 is shown
        // as "▲ " plus formatDelta(250).
        delta < 0 -> "▲ " + formatDelta(-delta)
        else -> "▼ " + formatDelta(delta)
    }
    Cell(label = "Up / Down", value = value, valueColor = color, modifier = modifier)
}

@Composable
private fun LastCell(snapshot: LiveSnapshot, modifier: Modifier) {
    // A lap flash replaces the plain last-lap readout while it is shown.
    val overlay = snapshot.flash?.takeIf { it.isLap }
    if (overlay == null) {
        Cell(label = "Last", value = formatLap(snapshot.lastLapMs), modifier = modifier, tag = lastLapTag(snapshot))
        return
    }
    val accent = when (overlay.color) {
        SplitColor.PURPLE -> Kd.purple
        SplitColor.GREEN -> Kd.gain
        SplitColor.YELLOW -> Kd.loss
        SplitColor.NEUTRAL -> Kd.chalk
    }
    // Without a delta, a non-purple flash is labelled FIRST.
    val sub = when {
        overlay.color == SplitColor.PURPLE && overlay.deltaMs != null -> "BEST " + formatDelta(overlay.deltaMs)
        overlay.color == SplitColor.PURPLE -> "BEST"
        overlay.deltaMs != null -> formatDelta(overlay.deltaMs)
        else -> "FIRST"
    }
    Cell(
        label = "Last",
        value = formatLap(overlay.timeMs),
        modifier = modifier.background(accent),
        valueColor = Kd.board,
        tag = sub to Kd.board,
        labelColor = Kd.board,
        accent = accent,
    )
}

@Composable
private fun TimeCell(
    snapshot: LiveSnapshot,
    remainingMs: Long?,
    lengthMinutes: Int,
    board: RoomBoard?,
    modifier: Modifier,
) {
    // In a running race the clock runs off the room's start stamp.
    val clockStart = board?.startedAt?.takeIf { board.kind == "race" && board.phase != "grid" && board.status != "lobby" }
    // Elapsed time is clamped at zero so a device clock behind the start stamp never shows a
    // negative clock; without a usable stamp it falls back to the snapshot's own race clock.
    val elapsedClock = clockStart?.let { System.currentTimeMillis() - it }?.coerceAtLeast(0L) ?: snapshot.raceClockMs
    // In a room the board's kind decides the wording; solo, the snapshot's lap mode does.
    val raced = if (board != null) board.kind == "race" else snapshot.mode == LapMode.RACE
    val drivenWhat = if (raced) "raced" else "driven"
    val time = "${formatClock(elapsedClock)} $drivenWhat"
    // Order decides which state wins: a finished flag beats a red flag, which beats overtime,
    // which beats the pre-start display; the last-lap and time-left readouts apply only once none
    // of these hold.
    when {
        board?.finished == true -> Cell(label = "Race", value = "FLAG", modifier = modifier)
        board?.paused == true -> Cell(
            label = "Red flag",
            value = remainingMs?.let { formatClock(it) } ?: "STOP",
            modifier = modifier.background(Kd.loss),
            valueColor = Kd.board,
            labelColor = Kd.board,
            extra = "clock paused" to Kd.board,
        )
        board?.overtime == true -> Cell(
            label = "Time's up",
            value = "TO FLAG",
            modifier = modifier.background(Kd.flag),
            valueColor = Kd.board,
            labelColor = Kd.board,
            extra = time to Kd.board,
        )
        // Not started yet: the grid is forming or the room is still a lobby.
        board?.phase == "grid" || board?.status == "lobby" -> Cell(
            label = if (board.kind == "qualy" && board.phase != "grid") "Session" else "Race",
            value = if (lengthMinutes > 0) formatClock(lengthMinutes * 60_000L) else "OPEN",
            modifier = modifier,
            extra = (if (board.phase == "grid") "starts at the launch" else "not started") to
                Kd.label,
        )
        isLastLap(snapshot, remainingMs) -> Cell(
            label = "Last lap",
            value = formatClock(remainingMs!!),
            modifier = modifier.background(Kd.flag),
            valueColor = Kd.board,
            labelColor = Kd.board,
            extra = time to Kd.board,
        )
        // At 60_000 ms or less the remaining time turns flag-coloured.
        remainingMs != null -> Cell(
            label = "Time left",
            value = formatClock(remainingMs),
            modifier = modifier,
            valueColor = if (remainingMs <= 60_000L) Kd.flag else Kd.chalk,
            extra = time to Kd.label,
        )
        else -> Cell(label = when {
            board == null -> "Time"
            board.kind == "race" -> "Race"
            board.phase == "practice" -> "Practice"
            else -> "Session"
        }, value = formatClock(elapsedClock), modifier = modifier)
    }
}
