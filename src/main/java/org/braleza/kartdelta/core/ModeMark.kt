package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable

/**
 * A mode change at a point on the telemetry clock.
 */
@Serializable data class ModeMark(val elapsedNanos: Long, val mode: LapMode)
