package org.braleza.kartdelta.core

/** Post-hoc analysis of one recorded run: ordered laps plus per-stint summaries. */
data class SessionAnalysis(
    val laps: List<Lap>,
    val stints: List<StintSummary>,
    /** Summary across the whole session ([null] when there are no laps). */
    val overall: StintSummary?,
)
