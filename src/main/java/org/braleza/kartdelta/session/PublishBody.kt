package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.SharedLap

/** Corpo de publicação: lap (SharedLap) + kart livre. */
@Serializable
internal data class PublishBody(
  val lap: SharedLap,
  val kart: String?,
)
