package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Encodes as an object with a single name field, visible only here.
 */
@Serializable internal data class NameBody(val name: String)
