package org.braleza.kartdelta.core

/**
 * How a session records laps.
 */
enum class LapMode { PRACTICE, QUALY, RACE }
