package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Troca de senha: exige a atual e a nova. */
@Serializable
internal data class PasswordBody(val current: String, val password: String)
