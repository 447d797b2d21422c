/*
 * Serializable lap count plus, per string key, a list of nullable integer positions; both default
 * empty.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

@Serializable
data class LapChart(val laps: Int = 0, val positions: Map<String, List<Int?>> = emptyMap())
