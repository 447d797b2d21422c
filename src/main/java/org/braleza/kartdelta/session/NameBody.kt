package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Encodes as an object with a single name field.
 */
@Serializable internal data class NameBody(val name: String)
