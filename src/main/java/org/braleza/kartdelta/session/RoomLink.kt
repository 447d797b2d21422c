package org.braleza.kartdelta.session

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.braleza.kartdelta.core.Fix
import org.braleza.kartdelta.core.GapTrend
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.ReferenceLap
import org.braleza.kartdelta.core.RoomLap
import org.braleza.kartdelta.core.RoomSample
import org.braleza.kartdelta.core.RoomTracker
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track

/**
 * Links this phone to the shared timing room: it offers the driver's own best
 * lap as the room reference when the room has none, ships the progress samples
 * and the laps it timed, and turns the standing it gets back into a board for
 * the timing screen.
 *
 * Threading: the network runs on one background thread; absorb and the
 * callbacks run on the main thread.
 */
class RoomLink(
    private val api: KdApi,
    private val store: Store,
    room: RoomInfo,
    private val track: Track,
    private val ownBest: () -> Lap?,
) {
    val code = room.code

    /** Latest board from the room. */
    @Volatile
    var board: RoomBoard? = null
        private set

    /** False while the last exchange failed. */
    @Volatile
    var online = false
        private set

    /** Called on the main thread whenever a board arrives. */
    var onBoard: ((RoomBoard) -> Unit)? = null

    /** Called when the room's phase changes, not for the first phase seen. */
    var onPhase: ((phase: String, board: RoomBoard) -> Unit)? = null
    private var lastPhase: String? = null

    private val main = Handler(Looper.getMainLooper())
    private val network = Executors.newSingleThreadScheduledExecutor()

    private val projection = LocalProjection(track.startFinish.center)
    private var tracker: RoomTracker? = null
    private var lapLength: Double? = null
    private var referenceOffered = false

    private val samples = ArrayList<RoomSample>()
    private val laps = ArrayList<RoomLap>()
    private val aheadTrend = GapTrend()
    private val behindTrend = GapTrend()
    private val nextTrend = GapTrend()
    @Volatile private var typicalLapMs = 72_000L

    private var fixes = 0
    private var followed = 0

    init {
        // With no room reference, or one that cannot be built, the tracker stays null and no
        // samples are produced until useReference.
        val reference = room.reference
        // The room's reference lap, projected around the track's start/finish.
        val built = reference?.toReference(projection)
        tracker = built?.let { RoomTracker(it, projection) }
        lapLength = tracker?.lapLengthM
    }

    fun start() {
        // The first exchange runs after 1 ms. Later ones start 1.5 s after the previous one ends,
        // so a slow request never overlaps the next.
        network.scheduleWithFixedDelay({ exchange() }, 1, 1500, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        // One last flush before shutting down.
        network.execute { exchange() }
        // The flush queued just above still runs after shutdown, but the periodic exchange is not
        // rescheduled.
        network.shutdown()
    }

    /**
     * Feed every GPS fix and the laps closed on it.
     * [raw] is the fix as received; [fix] is the filtered one, if any.
     * The tracker follows the raw fix.
     */
    fun onFix(raw: RawFix, fix: Fix?, closed: List<Lap>) {
        // Every fix is counted, including ones the tracker does not follow; the followed/fixes
        // ratio only feeds diagnostics.
        val sample = tracker?.onFix(raw)
        fixes++
        if (sample != null) followed++
        synchronized(this) {
            sample?.let {
                samples.add(it)
                // Bounded to the latest 120 samples.
                while (samples.size > 120) samples.removeAt(0)
            }
            // Closed laps are only reported along with a filtered fix.
            if (fix != null) laps.addAll(closed.map { RoomTracker.lap(it, raw, fix) })
        }

        // The last closed lap that counts for best sets the typical lap time
        // used by the gap trends.
        closed.lastOrNull { it.countsForBest }?.let { typicalLapMs = it.timeMs }
    }

    private fun exchange() {
        try {
            exchangeOnce()
        } catch (t: Throwable) {
            // Any failure marks the link offline.
            online = false
            debug("exchange failed: $t")
        }
    }

    private fun exchangeOnce() {
        // Drain under the lock: onFix adds from another thread.
        val (drainedSamples, drainedLaps, drainedLapLength) = synchronized(this) {
            // The batch is copied before clearing, so fixes arriving after the drain wait for the
            // next exchange.
            Triple(samples.toList(), laps.toList(), lapLength).also {
                samples.clear(); laps.clear()
            }
        }

        // Nothing to send and the board is recent enough: skip this round.
        if (drainedSamples.isEmpty() && drainedLaps.isEmpty()
            && board != null && System.currentTimeMillis() - (board?.receivedAtMs ?: 0) < 5_000
        ) return

        // Reached when there is data, no board yet, or a board 5 s or older, so an idle room is
        // still polled.
        debug("post ${drainedSamples.size} samples, ${drainedLaps.size} laps, tracker=${tracker != null}, followed=$followed/$fixes")
        val view = try {
            api.feed(code, FeedBody(drainedSamples, drainedLaps, drainedLapLength))
                .also { online = true }
        } catch (e: ApiException) {
            // Transient failures: put the drained data back for the next attempt.
            online = false
            // Only 0, 429 and 5xx statuses are retried; any other error drops this batch.
            if (e.status == 0 || e.status == 429 || e.status >= 500)
                synchronized(this) {
                    // Inserting at index 0 keeps the older, unsent data ahead of samples added
                    // meanwhile, so the trim drops the oldest first.
                    samples.addAll(0, drainedSamples); laps.addAll(0, drainedLaps)
                    while (samples.size > 120) samples.removeAt(0)
                }
            // The last board stays visible but is marked not live; with no board it stays null.
            board = board?.copy(online = false)
            return
        }
        main.post { absorb(view) }

        // The room has no reference yet: offer ours once.
        if (view.needReference && !referenceOffered) offerReference()
    }

    // Diagnostics are discarded.
    private fun debug(message: String) {}

    /** Offer this phone's own fastest real lap to the room, exactly once. */
    private fun offerReference() {
        // Without an own lap the flag stays false, so the offer is retried on every exchange while
        // the room needs a reference.
        val lap = ownBest() ?: return
        referenceOffered = true
        runCatching {
            val shared = SharedLap.from(lap, track, store.driverName, projection, System.currentTimeMillis())
            api.setReference(code, shared)
            // Re-read the room rather than trusting our own copy: another
            // member's reference may have been taken instead.
            val info = api.room(code)
            store.saveRoom(code, api.encodeRoom(info))
            // This return exits offerReference without failing, so referenceOffered stays true and
            // no further offer is made.
            val reference = info.reference ?: return
            val built = reference.toReference(projection) ?: return
            // The tracker and lap length are swapped on the main thread, the same thread as
            // absorb.
            main.post { useReference(built) }
        }.onFailure {
            // Allow another offer on a later exchange.
            referenceOffered = false
        }
    }

    private fun useReference(reference: ReferenceLap) {
        tracker = RoomTracker(reference, projection)
        lapLength = reference.lengthM
    }

    private fun absorb(view: PhoneView) {
        val me = view.me
        // If no board was ever received, board stays null and onBoard is not called.
        if (me == null && view.status == "finished") {
            // The room ended; keep showing it rather than going blank.
            board = board?.copy(status = "finished", online = true,
                receivedAtMs = System.currentTimeMillis(), finished = true, remainingMs = 0)
        } else {
            val now = System.currentTimeMillis()
            // A missing neighbour clears its trend, so a later neighbour starts a fresh trend.
            val aheadDelta = absorbFollow(now, this, aheadTrend, me?.ahead)
            val behindDelta = absorbFollow(now, this, behindTrend, me?.behind)
            val nextDelta = absorbFollow(now, this, nextTrend, me?.nextOnTrack)
            board = RoomBoard(
                status = view.status, kind = view.kind,
                pos = me?.pos, drivers = view.drivers,
                ahead = me?.ahead, behind = me?.behind, nextOnTrack = me?.nextOnTrack,
                aheadTrendPerLapMs = aheadDelta, behindTrendPerLapMs = behindDelta, nextTrendPerLapMs = nextDelta,
                flag = me?.flag ?: false, gapPoleMs = me?.gapPoleMs, finished = me?.finished ?: false,
                online = true, receivedAtMs = now, remainingMs = view.remainingMs,
                laps = me?.laps,
                phase = view.phase, startedAt = view.startedAt, overtime = view.overtime,
                paused = view.paused,
            )
            // Report phase changes, but not the first phase seen.
            board?.let { b ->
                if (b.phase.isNotEmpty() && b.phase != lastPhase) {
                    // An empty phase is ignored and does not reset lastPhase.
                    val first = lastPhase == null
                    lastPhase = b.phase
                    if (!first) onPhase?.invoke(b.phase, b)
                }
            }
        }
        board?.let { onBoard?.invoke(it) }
    }

    companion object {
        /**
         * The link is passed in so each call reads the current typicalLapMs, which is 72 s until a
         * best-counting lap closes.
         */
        private fun absorbFollow(now: Long, link: RoomLink, trend: GapTrend, neighbour: Neighbour?): Long? =
            if (neighbour == null) { trend.clear(); null }
            else trend.add(neighbour.name, neighbour.gapMs, now, link.typicalLapMs)
    }
}
