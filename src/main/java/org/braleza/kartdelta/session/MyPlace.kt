package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** What the kart needs to know about itself. */
@Serializable
data class MyPlace(
    val pos: Int,
    val laps: Int = 0,
    val finished: Boolean = false,
    val flag: Boolean = false,
    val ahead: Neighbour? = null,
    val behind: Neighbour? = null,
    /** What the pole car leads us by, in ms. */
    @Serializable(with = WholeMs::class) val gapPoleMs: Long? = null,
    /** Our best lap, in ms. */
    @Serializable(with = WholeMs::class)
    val bestLapMs: Long? = null,
    /** The next kart on track. */
    val nextOnTrack: Neighbour? = null,
)
