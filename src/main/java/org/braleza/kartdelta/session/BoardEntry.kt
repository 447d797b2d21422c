package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * kart, recordedAt and mine have defaults, so serialized input may omit them.
 */
@Serializable
data class BoardEntry(
    val rank: Int,
    val id: String,
    val name: String,
    @Serializable(with = WholeMs::class) val lapMs: Long,
    val kart: String? = null,
    val recordedAt: Long = 0L,
    // Marks the entry belonging to this phone's own driver.
    val mine: Boolean = false,
)
