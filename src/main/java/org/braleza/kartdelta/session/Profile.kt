package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Perfil do usuário. Entitlements do Pro mora dentro dele.
 */
@Serializable
data class Profile(
  val id: String,
  val name: String,
  val email: String? = null,
  val pro: Boolean = false,
  val proUntil: Long? = null,
  val entitlements: Entitlements? = null,
)
