package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Corpo com a fase. */
@Serializable
internal data class PhaseBody(val phase: String)
