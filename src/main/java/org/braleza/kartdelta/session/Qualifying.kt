/*
 * Holds a serializable qualifying classification that defaults to an empty list.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

@Serializable
data class Qualifying(
    val classification: List<Classified> = emptyList(),
)
