/*
 * Names the three phases a live session can be in.
 */
package org.braleza.kartdelta.core

/**
 * Snapshots pick RUNNING while the lap engine runs, PARKED once any stint exists, else WAITING.
 */
enum class SessionPhase { WAITING, RUNNING, PARKED }
