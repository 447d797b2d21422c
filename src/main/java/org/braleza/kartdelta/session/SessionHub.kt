package org.braleza.kartdelta.session

import kotlinx.coroutines.flow.MutableStateFlow
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.SessionEngine
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.gps.GpsMonitor

/**
 * Process-wide holder for session state shared across the app.
 *
 * - [active]   — the live session running on this phone, or null.
 * - [finished] — a result that has arrived, or null.
 */
object SessionHub {
    /**
     * Active is not a data class, so every new instance counts as a change and reaches collectors,
     * even with identical fields.
     */
    val active = MutableStateFlow<Active?>(null)
    /**
     * Strings compare by value, so assigning an equal result again emits nothing.
     */
    val finished = MutableStateFlow<String?>(null)

    /** A session-state notice to show, or null. */
    val banner = MutableStateFlow<BoardBanner?>(null)

    /**
     * A live session on this phone. [setMode] switches the lap mode; [room] is the room link this
     * session uses, if any.
     */
    class Active(
        val meta: SessionMeta,
        val track: Track?,
        val engine: SessionEngine?,
        val monitor: GpsMonitor,
        val setMode: (LapMode) -> Unit = {},
        val room: RoomLink? = null,
        // Callbacks for the room; the defaults do nothing.
        val repeatCallout: () -> Boolean = { false },
        val flagLap: () -> Unit = {},
    )
}
