package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Results of a race session: a [status], the optional [results] and the
 * [summary] lines with their [summaryKind].
 */
@Serializable
data class ResultsResponse(
    val status: String,
    val you: String? = null,
    val results: RaceResults? = null,
    val summary: List<String> = emptyList(),
    val summaryKind: String? = null,
    val aiPending: Boolean = false,
    val watchUrl: String = "",
)
