package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Visible only within this module; kart and the room's PIN are the nullable fields.
 */
@Serializable
internal data class JoinBody(val name: String, val kart: String?, val consent: Boolean, val pin: String? = null)
