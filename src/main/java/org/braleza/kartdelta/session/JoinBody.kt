package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Visible only within this file; kart is the only nullable field.
 */
@Serializable
internal data class JoinBody(val name: String, val kart: String?, val consent: Boolean)
