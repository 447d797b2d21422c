package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Serializable body carrying a single code. */
@Serializable
private data class CodeBody(val code: String)
