package org.braleza.kartdelta.core

/** A start lap begins from standstill; a flying lap begins on the start/finish line; an in lap is a flying lap ended by a stop. */
enum class LapKind { START, FLYING, IN }
