package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Serializable body carrying a single code. */
@Serializable
internal data class CodeBody(val code: String)
