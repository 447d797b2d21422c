package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.SharedLap

/**
 * Encodes as an object with the single field "lap".
 */
@Serializable internal data class ReferenceBody(val lap: SharedLap)
