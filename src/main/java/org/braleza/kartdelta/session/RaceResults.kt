/*
 * Carries a serializable race result, where only kind is required: classification and maps default
 * to empty, slot values may be null, and lap chart, fastest lap and qualifying default to null.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

@Serializable
data class RaceResults(
    val kind: String,
    val classification: List<Classified> = emptyList(),
    val names: Map<String, String> = emptyMap(),
    val slots: Map<String, Int?> = emptyMap(),
    val lapChart: LapChart? = null,
    val fastestLap: FastestLap? = null,
    val qualifying: Qualifying? = null,
)
