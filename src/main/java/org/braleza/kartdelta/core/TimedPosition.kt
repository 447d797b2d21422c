package org.braleza.kartdelta.core

/** A timestamped position. */
data class TimedPosition(val utcMs: Long, val lat: Double, val lon: Double)
