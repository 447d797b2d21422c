/*
 * Encodes as an object with the fields "id", "secret" and "profile".
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

@Serializable
internal data class Registered(
    val id: String,
    val secret: String,
    val profile: Profile,
)
