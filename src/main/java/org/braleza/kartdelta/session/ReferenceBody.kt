package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.SharedLap

/**
 * Encodes as an object with the single field "lap"; visible only inside this file.
 */
@Serializable internal data class ReferenceBody(val lap: SharedLap)
