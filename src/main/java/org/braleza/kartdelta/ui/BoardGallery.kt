/*
 * Builds a fixed catalogue of staged board states and a composable that renders one chosen by
 * index. Each frame gets a LiveSnapshot from snap and, in a room, a RoomBoard from room; their
 * defaults stage one flying lap and one race, and each frame overrides only what it changes,
 * reusing the shared GPS stats and line-crossing flashes. BoardGalleryScreen clamps the index and
 * loads the bundled zone layout once through knoZones. It can move the staged progress to the
 * middle of a zone and shifts the room board's timestamps onto the wall clock before handing
 * everything to BoardFrame. The frames list is built once, when the object is first used, so any
 * time read while building it is fixed at that moment.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import android.os.SystemClock
import org.braleza.kartdelta.core.CoachReading
import org.braleza.kartdelta.core.DeltaQuality
import org.braleza.kartdelta.core.DeltaReading
import org.braleza.kartdelta.core.Flash
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.MINI_SECTORS
import org.braleza.kartdelta.core.MiniState
import org.braleza.kartdelta.core.SessionPhase
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.SplitColor
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.ZoneLayout
import org.braleza.kartdelta.core.ZonePlan
import org.braleza.kartdelta.gps.GpsState
import org.braleza.kartdelta.gps.GpsStats
import org.braleza.kartdelta.session.BoardBanner
import org.braleza.kartdelta.session.Neighbour
import org.braleza.kartdelta.session.RoomBoard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Staged frames of the driver's board, one per state it can show, on your own
 * and in a room.
 */
object BoardGallery {

    /**
     * Reference and best lap in milliseconds (71.470 s) used by the snap defaults; the flashes'
     * deltas are measured from it, e.g. 71_120 − 71_470 = −350.
     */
    private const val REF = 71_470L

    /**
     * Default GPS for every Frame; only frames that pass their own gps show anything else.
     */
    private val gpsReady = GpsStats(
        state = GpsState.READY, accuracyM = 1.0, hz = 3.8, satellites = 18, ageMs = 400,
        deviceClockJitterMs = 2.0, gnssClockJitterMs = 2.0, fixes = 57,
    )
    /**
     * Used only by the weak-GPS frame, which pairs it with a POOR delta reading.
     */
    private val gpsWeak = GpsStats(
        state = GpsState.WEAK, accuracyM = 1.0, hz = 11.0, satellites = 7, ageMs = 900,
        deviceClockJitterMs = 2.0, gnssClockJitterMs = 2.0, fixes = 165,
    )

    // Laps just crossed, one per colour the Last cell can take.
    private val lapBest = Flash(
        isLap = true, number = 8, timeMs = 71_120, deltaMs = -350,
        color = SplitColor.PURPLE, atNanos = 0,
    )
    /**
     * Lap 9 at 71_910 ms: 71_910 − 71_470 = +440 ms slower than REF, marked YELLOW; the "slower"
     * frame pairs it with lastLapDeltaMs = 440.
     */
    private val lapSlow = Flash(
        isLap = true, number = 9, timeMs = 71_910, deltaMs = 440,
        color = SplitColor.YELLOW, atNanos = 0,
    )
    /**
     * Lap 9 at 71_390 ms: −80 ms against REF without beating it, hence GREEN rather than PURPLE;
     * used in the room's line-crossing frame.
     */
    private val lapFaster = Flash(
        isLap = true, number = 9, timeMs = 71_390, deltaMs = -80,
        color = SplitColor.GREEN, atNanos = 0,
    )

    /**
     * Short aliases for the modes the frames pass; snap itself defaults to PRACTICE.
     */
    private val race = LapMode.RACE
    private val qualy = LapMode.QUALY

    /**
     * The 20 mini-sectors: the first `done` are closed (purple in `best`,
     * yellow in `slow`, green otherwise), the rest stay PENDING.
     */
    private fun minis(
        done: Int,
        slow: Set<Int> = setOf(3, 9),
        best: Set<Int> = setOf(1, 6, 11),
    ): List<MiniState> = List(MINI_SECTORS) { i ->
        when {
            // The pending test comes first, so a sector in best or slow stays PENDING until done
            // passes it; done = 0 leaves every sector pending.
            i >= done -> MiniState.PENDING
            // Best is tested before slow, so an index in both sets shows PURPLE. With done = 12
            // and the default sets, indices 0–11 give 1, 6, 11 purple, 3, 9 yellow, the other
            // seven green, and 12 onward pending.
            i in best -> MiniState.PURPLE
            // Only reached for a closed sector not in best; anything left over falls to GREEN.
            i in slow -> MiniState.YELLOW
            else -> MiniState.GREEN
        }
    }

    /** One snapshot of the board. The defaults stage flying lap 8 against a
     *  71.470 reference; override fields to stage the other states. */
    private fun snap(
        phase: SessionPhase = SessionPhase.RUNNING,
        stintElapsedMs: Long = 252_000,
        lapKind: LapKind? = LapKind.FLYING,
        lapNumber: Int = 8,
        lapElapsedMs: Long = 41_200,
        lastLapMs: Long? = 71_880,
        bestLapMs: Long? = REF,
        referenceLapMs: Long? = REF,
        delta: DeltaReading? = DeltaReading(-320, DeltaQuality.GOOD),
        predictedLapMs: Long? = 71_150,
        flash: Flash? = null,
        miniDone: Int = 12,
        lastLapDeltaMs: Long? = 410,
        lastLapWasBest: Boolean = false,
        mode: LapMode = LapMode.PRACTICE,
        coach: CoachReading? = CoachReading(
            focusZone = 4, focusLossMs = 310, secondZone = 1, secondLossMs = 180,
            ready = true,
        ),
        zone: Int = 2,
        progress: Double = 0.58,
    ) = LiveSnapshot(
        phase = phase,
        stint = 1,
        stintElapsedMs = stintElapsedMs,
        lapKind = lapKind,
        lapNumber = lapNumber,
        lapElapsedMs = lapElapsedMs,
        lastLapMs = lastLapMs,
        bestLapMs = bestLapMs,
        referenceLapMs = referenceLapMs,
        delta = delta,
        predictedLapMs = predictedLapMs,
        flash = flash,
        completedLaps = lapNumber - 1,
        speedMps = 15.0,
        // Without a reference there are no mini-sectors to show.
        miniStates = if (referenceLapMs == null) emptyList() else minis(miniDone),
        currentMini = if (referenceLapMs == null) -1 else miniDone,
        lastLapDeltaMs = lastLapDeltaMs,
        lastLapWasBest = lastLapWasBest,
        mode = mode,
        coach = coach,
        zone = zone,
        progress = progress,
        raceClockMs = stintElapsedMs,
    )

    /** The room's board; the defaults stage a race in P3 of 6. */
    private fun room(
        status: String = "live",
        kind: String = "race",
        pos: Int? = 3,
        drivers: Int = 6,
        ahead: Neighbour? = Neighbour("Bruno", 1_240),
        behind: Neighbour? = Neighbour("Carla", 820),
        trend: Long? = -310,
        behindTrend: Long? = -220,
        remainingMs: Long? = 520_000,
        flag: Boolean = false,
        finished: Boolean = false,
        gapPoleMs: Long? = null,
        online: Boolean = true,
        laps: Int? = 7,
        phase: String = "race",
        overtime: Boolean = false,
        next: Neighbour? = null,
        nextTrend: Long? = null,
    ) = RoomBoard(
        status = status, kind = kind, pos = pos, drivers = drivers,
        ahead = ahead, behind = behind, aheadTrendPerLapMs = trend,
        remainingMs = remainingMs, flag = flag, finished = finished,
        gapPoleMs = gapPoleMs, online = online,
        receivedAtMs = 0, laps = laps, startedAt = 0,
        phase = phase, overtime = overtime, behindTrendPerLapMs = behindTrend,
        nextOnTrack = next, nextTrendPerLapMs = nextTrend,
    )

    /**
     * The timestamp is read when the frames list is built, not when a frame is shown, so every
     * banner carries the uptime of the object's first use.
     */
    private fun banner(title: String, detail: String) =
        BoardBanner(title, detail, SystemClock.uptimeMillis())

    /**
     * One staged state. snap is null only for the recording frame. countdownMinutes 0 is the
     * count-up (no time limit) case. board may be null while inRoom is true, which stages joining
     * the room. raceAgoMs feeds the screen's startedAt; its default of 680_000 ms is 11 min 20 s.
     * zones false makes the screen pass no zone layout. showFocus false drops the focus cell.
     */
    class Frame(
        val group: String,
        val title: String,
        val detail: String,
        val snap: LiveSnapshot? = null,
        val countdownMinutes: Int = 0,
        val inRoom: Boolean = false,
        val board: RoomBoard? = null,
        val raceAgoMs: Long = 680_000,
        val zones: Boolean = true,
        val banner: BoardBanner? = null,
        val gps: GpsStats = gpsReady,
        val hot: Boolean = false,
        val pocket: Boolean = false,
        val showFocus: Boolean = true,
    )

    /** The frames: on your own first, then in a room. */
    val frames: List<Frame> = listOf(
        Frame("On your own", "No track yet: recording",
            "A new track: the phone records a lap to make the track from.",
            snap = null),
        Frame("On your own", "Waiting at the pits", "Session started, kart not moving yet.",
            snap = snap(phase = SessionPhase.WAITING, stintElapsedMs = 0, lapKind = null,
                lapNumber = 0, lastLapMs = null, bestLapMs = null, delta = null, predictedLapMs = null,
                miniDone = 0, lastLapDeltaMs = null, coach = null),
            countdownMinutes = 10),
        Frame("On your own", "Out lap", "From the pits to the line: no delta until the first crossing.",
            snap = snap(stintElapsedMs = 40_000, lapKind = LapKind.START, lapNumber = 0,
                lastLapMs = null, bestLapMs = null, delta = null, predictedLapMs = null, miniDone = 0,
                lastLapDeltaMs = null, coach = null),
            countdownMinutes = 10),
        Frame("On your own", "First lap on a new track",
            "Nothing to race yet: this lap becomes the reference.",
            snap = snap(stintElapsedMs = 95_000, lapNumber = 1, lastLapMs = null, bestLapMs = null,
                referenceLapMs = null, delta = null, predictedLapMs = null, lastLapDeltaMs = null, coach = null),
            countdownMinutes = 10),
        Frame("On your own", "Flying lap, gaining",
            "Ahead of the lap you race: green. Top left, the lap you're on course for.",
            snap = snap(),
            countdownMinutes = 10),
        Frame("On your own", "Flying lap, losing", "Behind: red.",
            snap = snap(delta = DeltaReading(450, DeltaQuality.GOOD), predictedLapMs = 71_920),
            countdownMinutes = 10),
        Frame("On your own", "Flying lap, level", "Within 0.05 s: white.",
            snap = snap(delta = DeltaReading(-30, DeltaQuality.GOOD), predictedLapMs = 71_440),
            countdownMinutes = 10),
        Frame("On your own", "Weak GPS", "Delta greyed while the GPS is poor.",
            snap = snap(delta = DeltaReading(-180, DeltaQuality.POOR)),
            countdownMinutes = 10, gps = gpsWeak),
        Frame("On your own", "GPS lost", "No fixes for a while.",
            snap = snap(delta = DeltaReading(0, DeltaQuality.UNAVAILABLE)),
            countdownMinutes = 10,
            gps = GpsStats(GpsState.SEARCHING, 0.0, null, null, ageMs = 6_000, deviceClockJitterMs = 0.0,
                gnssClockJitterMs = 0.0, fixes = 0)),
        Frame("On your own", "Just crossed the line: new best",
            "The Last cell lights purple for 5 s; the delta stays.",
            snap = snap(lastLapMs = 71_120, bestLapMs = 71_120, delta = DeltaReading(-40, DeltaQuality.GOOD),
                predictedLapMs = 71_080, flash = lapBest, miniDone = 0, lastLapDeltaMs = -350,
                lastLapWasBest = true, mode = qualy),
            countdownMinutes = 10),
        Frame("On your own", "Just crossed the line: slower",
            "Last lights red; the focus cell and top left say where that lap lost most.",
            snap = snap(lastLapMs = 71_910, delta = DeltaReading(60, DeltaQuality.GOOD), predictedLapMs = 71_530,
                flash = lapSlow, miniDone = 0, lastLapDeltaMs = 440,
                coach = CoachReading(focusZone = 4, focusLossMs = 310, lapZone = 4, lapLossMs = 290,
                    ready = true)),
            countdownMinutes = 10),
        Frame("On your own", "Last lap",
            "The clock runs out during this lap: the time cell turns yellow.",
            snap = snap(stintElapsedMs = 590_000),
            countdownMinutes = 10),
        Frame("On your own", "No time limit", "The clock counts up.",
            snap = snap(), countdownMinutes = 0),
        Frame("On your own", "Parked", "Stopped 20 s or more: a new run starts when you pull away.",
            snap = snap(phase = SessionPhase.PARKED, delta = null, predictedLapMs = null),
            countdownMinutes = 10),
        Frame("On your own", "Driving the focus corner", "Yellow while you're in it.",
            snap = snap(zone = 4, progress = -2.0), countdownMinutes = 10),
        Frame("On your own", "Focus: not enough laps yet", "",
            snap = snap(lapNumber = 3, coach = CoachReading()),
            countdownMinutes = 10),
        Frame("On your own", "Focus: no corners yet",
            "A track without a corner plan, before the first lap.",
            snap = snap(lapNumber = 1, coach = null), countdownMinutes = 10, zones = false),
        Frame("On your own", "Focus: no corner stands out", "",
            snap = snap(coach = CoachReading(ready = true)),
            countdownMinutes = 10),
        Frame("On your own", "Volume down pressed",
            "The confirmation covers the top left only, never the delta.",
            snap = snap(mode = qualy),
            countdownMinutes = 10,
            banner = banner("QUALY LAPS", "This lap and the next ones")),
        Frame("On your own", "Volume up: lap flagged",
            "When Settings has volume up on 'Flag the lap'.",
            snap = snap(),
            countdownMinutes = 10,
            banner = banner("LAP FLAGGED", "Marked in the session review")),
        Frame("On your own", "Focus corner turned off",
            "Settings → Board: without it, the other four values share the row.",
            snap = snap(),
            countdownMinutes = 10, showFocus = false),
        Frame("Room · Race", "Racing P3, focus corner off", "",
            snap = snap(mode = race),
            inRoom = true, board = room(), showFocus = false),
        Frame("On your own", "Pocket mode, phone hot", "",
            snap = snap(mode = qualy),
            countdownMinutes = 10, hot = true, pocket = true),
        Frame("Room · Qualifying", "Joining the room", "",
            snap = snap(mode = qualy),
            inRoom = true, board = null),
        Frame("Room · Qualifying", "Qualifying, P3",
            "Place, gap to pole, and who's just ahead on the timesheet.",
            snap = snap(mode = qualy),
            inRoom = true,
            board = room(kind = "qualy", ahead = Neighbour("Bruno", null), remainingMs = 190_000,
                gapPoleMs = 420, phase = "qualy")),
        Frame("Room · Qualifying", "Qualifying, on pole", "",
            snap = snap(mode = qualy),
            inRoom = true,
            board = room(kind = "qualy", pos = 1, ahead = null, remainingMs = 120_000, phase = "qualy")),
        Frame("Room · Qualifying", "Room offline", "No answer from the server for a while.",
            snap = snap(mode = qualy),
            inRoom = true,
            board = room(kind = "qualy", ahead = Neighbour("Bruno", null), gapPoleMs = 420,
                online = false, phase = "qualy")),
        Frame("Room · Race", "Waiting for the start", "Room created, session not started.",
            snap = snap(lapKind = LapKind.START, lapNumber = 0, lastLapMs = null, bestLapMs = null,
                delta = null, miniDone = 0, lastLapDeltaMs = null, mode = race),
            countdownMinutes = 20, inRoom = true,
            board = room(status = "lobby", pos = null, ahead = null, behind = null, remainingMs = null,
                laps = null, phase = "")),
        Frame("Room · Race", "On the grid",
            "Qualifying over, lining up. The race clock starts at the launch.",
            snap = snap(phase = SessionPhase.WAITING, delta = null, mode = race),
            countdownMinutes = 20, inRoom = true,
            board = room(ahead = Neighbour("Ana", null), behind = Neighbour("Carla", null), trend = null,
                behindTrend = null, remainingMs = null, laps = 0, phase = "grid")),
        Frame("Room · Race", "Race started, not timed yet",
            "Before your first crossing of the line.",
            snap = snap(lapKind = LapKind.START, lapNumber = 0, delta = null, mode = race),
            inRoom = true,
            board = room(pos = null, ahead = null, behind = null, remainingMs = 1_160_000, laps = null),
            raceAgoMs = 40_000),
        Frame("Room · Race", "Racing P3",
            "Closing on Bruno ahead; Carla behind is catching you.",
            snap = snap(mode = race),
            inRoom = true, board = room()),
        Frame("Room · Race", "Racing P3, losing ground",
            "Bruno pulling away; Carla dropping back.",
            snap = snap(delta = DeltaReading(380, DeltaQuality.GOOD), mode = race),
            inRoom = true, board = room(trend = 420, behindTrend = 260)),
        Frame("Room · Race", "Racing P5, a lap down", "",
            snap = snap(mode = race),
            inRoom = true,
            board = room(pos = 5, ahead = Neighbour("Davi", null, 1), behind = Neighbour("Fabio", 3_400),
                trend = null, behindTrend = 90)),
        Frame("Room · Race", "Leading",
            "Top row: the next kart on track, a lap down, in light blue. Bottom row: P2.",
            snap = snap(delta = DeltaReading(120, DeltaQuality.GOOD), mode = race),
            inRoom = true,
            board = room(pos = 1, ahead = null, behind = Neighbour("Bruno", 2_150), trend = null,
                behindTrend = 110, next = Neighbour("Davi", 4_300, 1), nextTrend = -1_900)),
        Frame("Room · Race", "Leading, nobody ahead on track", "Before anyone is caught.",
            snap = snap(mode = race),
            inRoom = true,
            board = room(pos = 1, ahead = null, behind = Neighbour("Bruno", 2_150), trend = null,
                behindTrend = -150)),
        Frame("Room · Race", "Just crossed the line",
            "Last lights green (faster than the lap you race).",
            snap = snap(lastLapMs = 71_390, delta = DeltaReading(-20, DeltaQuality.GOOD), flash = lapFaster,
                miniDone = 0, lastLapDeltaMs = -80, mode = race),
            inRoom = true, board = room()),
        Frame("Room · Race", "Last minute", "",
            snap = snap(lapElapsedMs = 20_000, mode = race),
            inRoom = true, board = room(remainingMs = 58_000, laps = 15),
            raceAgoMs = 1_142_000),
        Frame("Room · Race", "Last lap", "",
            snap = snap(lapElapsedMs = 41_200, mode = race),
            inRoom = true, board = room(remainingMs = 34_000, laps = 16),
            raceAgoMs = 1_166_000),
        Frame("Room · Race", "Time's up, racing to the flag",
            "Over the planned length; on until the marshals show the flag.",
            snap = snap(mode = race),
            inRoom = true, board = room(remainingMs = 0, laps = 17, overtime = true),
            raceAgoMs = 1_272_000),
        Frame("Room · Race", "Finished P2", "",
            snap = snap(phase = SessionPhase.PARKED, delta = null, mode = race),
            inRoom = true,
            board = room(pos = 2, ahead = Neighbour("Ana", 1_830), behind = Neighbour("Bruno", 2_400),
                trend = null, behindTrend = null, remainingMs = 0, flag = true, finished = true, laps = 20)),
        Frame("Room · Race", "Won", "",
            snap = snap(phase = SessionPhase.PARKED, delta = null, mode = race),
            inRoom = true,
            board = room(pos = 1, ahead = null, behind = Neighbour("Bruno", 1_830), trend = null,
                behindTrend = null, remainingMs = 0, flag = true, finished = true, laps = 20)),
    )

    /** The zones of the bundled track, placed on its shared reference lap;
     *  null when an asset is missing or fails to decode. */
    fun knoZones(context: Context): ZoneLayout? {
        // runCatching turns any exception from opening or decoding the assets into null through
        // getOrNull. The bare return null lines inside it are non-local returns, because
        // runCatching is inline: they leave knoZones directly.
        return runCatching {
            val assets = context.assets
            // Each asset is read whole into a string. use closes the reader even when decoding
            // then throws.
            val track = TrackCodec.decode(
                assets.open("tracks/kno-itupetro-2026-11.json").bufferedReader().use { it.readText() })
            val shared = SharedLap.decode(
                assets.open("references/kno-itupetro-2026-11.json").bufferedReader().use { it.readText() })
            // The projection is centred on the start/finish centre. The same instance goes to both
            // the reference lap and ZoneLayout.place, so zones and lap share one coordinate frame.
            val projection = LocalProjection(track.startFinish.center)
            // If the shared lap yields no reference, the function ends with null before the zone
            // plan is opened.
            val lap = shared.toReference(projection) ?: return null
            val plan = ZonePlan.decode(
                assets.open("zones/kno-itupetro-2026-11.json").bufferedReader().use { it.readText() })
                ?: return null
            // The last expression of the lambda is its result, so the placed layout becomes the
            // function's value.
            ZoneLayout.place(plan, lap, projection)
        }.getOrNull()
    }
}

/**
 * Galeria dos estados do tabuleiro: renderiza o frame escolhido com o
 * layout de zonas do KNO.
 */
@Composable
fun BoardGalleryScreen(initialIndex: Int, context: Context) {
    // Zonas do KNO, carregadas uma única vez.
    val knoZones = remember { BoardGallery.knoZones(context) }
    // Reading frames here first touches the object, which builds the whole list and stamps the
    // banners.
    val frames = BoardGallery.frames
    // Clamps rather than failing: an initialIndex of −3 shows the first frame and 99 shows the
    // last. With 41 frames, lastIndex is 40.
    val idx = initialIndex.coerceIn(0, BoardGallery.frames.lastIndex)
    val gf = frames[idx]
    // Progresso abaixo de -1,5: posiciona a alma no meio da zona atual,
    // como fração do comprimento da referência.
    val snapAdj = gf.snap?.let { s ->
        if (knoZones != null && s.progress < -1.5) {
            val zone = s.zone
            // Only the "Driving the focus corner" frame stages progress −2.0, below the −1.5
            // threshold. For a zone from 300 m to 400 m on a 1000 m reference, progress becomes
            // 350 / 1000 = 0.35. Without a layout the −2.0 passes through unchanged. This runs on
            // every recomposition, since it is not remembered.
            val midProgress = (knoZones.startOf(zone) + knoZones.ends[zone]) / 2 / knoZones.reference.lengthM
            s.copy(progress = midProgress)
        } else s
    }
    // Reancora os carimbos de tempo da tabuleta no relógio atual.
    val liveBoard = remember(initialIndex) {
        // Keyed on initialIndex, so the clock is read again only when a different frame is chosen;
        // knoZones above has no key and is loaded once for the composition.
        val now = System.currentTimeMillis()
        // startedAt = now − raceAgoMs makes the race appear to have started that long ago; e.g.
        // the last-minute frame's 1_142_000 ms is 19 min 2 s. Frames without a board give null
        // here.
        gf.board?.copy(
            receivedAtMs = now,
            startedAt = now - gf.raceAgoMs
        )
    }
    // The zone layout is withheld when the frame sets zones = false. onEnd does nothing, so the
    // gallery cannot be left through the board itself.
    BoardFrame(
        snapshot = snapAdj,
        countdownMin = gf.countdownMinutes,
        inRoom = gf.inRoom,
        board = liveBoard,
        zones = if (gf.zones) knoZones else null,
        banner = gf.banner,
        gpsStats = gf.gps,
        hot = gf.hot,
        pocket = gf.pocket,
        onEnd = {},
        showFocus = gf.showFocus
    )
}
