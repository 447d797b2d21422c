package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Visible only within this module; a missing classes field decodes as empty.
 */
@Serializable
internal data class LeagueBody(val name: String, val driverName: String, val classes: List<String> = emptyList())
