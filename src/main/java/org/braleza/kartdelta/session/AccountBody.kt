package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Corpo JSON com e-mail e senha da conta. */
@Serializable
internal data class AccountBody(val email: String, val password: String)
