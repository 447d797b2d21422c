package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Session state as seen by a phone client.
 *
 * [remainingMs] is serialized through [WholeMs] as whole milliseconds.
 */
@Serializable
data class PhoneView(
    val code: String,
    val status: String,
    val kind: String = "race",
    val startedAt: Long? = null,
    @Serializable(with = WholeMs::class) val remainingMs: Long? = null,
    val lapsTotal: Int? = null,
    val needReference: Boolean = false,
    val drivers: Int = 0,
    val me: MyPlace? = null,
    val phase: String = "",
    val format: String = "",
    val overtime: Boolean = false,
    val paused: Boolean = false,
)
