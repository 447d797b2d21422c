package org.braleza.kartdelta.session

import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.SessionEngine
import org.braleza.kartdelta.core.TimingEvent

// ============================================================
// Helper — lift closed laps out of the live feed
// ============================================================

private fun List<TimingEvent>.closedLaps(engine: SessionEngine): List<Lap> =
    filterIsInstance<TimingEvent.LapCompleted>().map { it.lap.copy(mode = engine.mode) }
