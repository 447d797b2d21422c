package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** The leagues this device belongs to, as `GET /v1/me/leagues` answers. */
@Serializable
internal data class MyLeagues(val leagues: List<LeagueRef>)
