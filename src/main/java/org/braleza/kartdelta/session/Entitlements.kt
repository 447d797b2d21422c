package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Capability snapshot. Limits are numbers; unlocks are booleans.
 */
@Serializable
data class Entitlements(
    val plan: String = "free",
    val proUntil: Long? = null,
    val eventPasses: Int = 0,
    val roomDrivers: Int = 10,
    val roomsPerDay: Int = 3,
    val leagues: Int = 1,
    val aiSummary: Boolean = false,
    val cleanShareCards: Boolean = false,
    val bluetoothGps: Boolean = false
)
