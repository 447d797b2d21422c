/*
 * Wraps one token string in a serializable body object.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Serializes to a single "token" key and is visible only within this module.
 */
@Serializable
internal data class TokenBody(val token: String)
