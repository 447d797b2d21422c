package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * A short view-only code for mirroring a live session, valid until [expiresAt].
 */
@Serializable
data class WebCode(
    val code: String,
    val expiresAt: Long,
)
