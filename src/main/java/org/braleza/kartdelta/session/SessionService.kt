package org.braleza.kartdelta.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import org.braleza.kartdelta.R
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.ModeMark
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.SessionEngine
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.TimingEvent
import org.braleza.kartdelta.core.FixClock
import org.braleza.kartdelta.gps.GpsMonitor
import org.braleza.kartdelta.gps.GpsSource
import org.braleza.kartdelta.gps.PhoneGpsSource
import org.braleza.kartdelta.gps.ReplayGpsSource

/**
 * Records one session in the foreground: fixes from the phone's GPS (or a replay file) go to the
 * timing engine, the GPS monitor and the session's fix log; motion goes to its own log; laps,
 * board changes and room phases are spoken. [SessionHub.active] holds the session while it runs.
 */
class SessionService : Service() {

    private lateinit var store: Store
    private var meta: SessionMeta? = null
    private var engine: SessionEngine? = null
    private val clock = FixClock()
    private var source: GpsSource? = null
    private var log: FixLogWriter? = null
    private var motion: MotionRecorder? = null
    private var voice: VoiceCallouts? = null
    private var room: RoomLink? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        store = Store(this)
        val id = intent?.getStringExtra(EXTRA_ID)
        val found = id?.let(store::session)
        if (meta != null || found == null) {
            // Already recording, or nothing to record: a second start changes nothing.
            if (meta == null) stopSelf()
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(found),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        begin(found, intent.getStringExtra(EXTRA_REPLAY))
        return START_NOT_STICKY
    }

    private fun begin(found: SessionMeta, replay: String?) {
        meta = found
        val track = store.trackFor(found)
        val engine = track?.let {
            SessionEngine(it, found.referenceMode, referenceLap(found)?.toReference(LocalProjection(it.startFinish.center)),
                initialZonePlan = store.zonePlan(it.id))
        }
        this.engine = engine
        val monitor = GpsMonitor()
        log = FixLogWriter(store.fixLog(found.id))
        motion = MotionRecorder(this, store.newMotionLog(found.id)).also { it.start() }
        val voice = if (store.voiceCallouts) VoiceCallouts(this, store.voiceLanguage) else null
        this.voice = voice
        val api = KdApi(store)
        val info = found.roomCode?.let(store::roomJson)?.let(api::decodeRoom)
        val room = if (info != null && track != null) RoomLink(api, store, info, track) { engine?.let(::bestLap) } else null
        this.room = room
        room?.onBoard = { board -> voice?.onBoard(board) }
        room?.onPhase = { phase, board -> voice?.onPhase(phase, board) }
        room?.start()

        SessionHub.active.value = SessionHub.Active(
            meta = found,
            track = track,
            engine = engine,
            monitor = monitor,
            setMode = { mode ->
                engine?.mode = mode
                store.addModeMark(found.id, ModeMark(SystemClock.elapsedRealtimeNanos(), mode))
            },
            room = room,
            repeatCallout = {
                if (voice == null || engine == null) false
                else { voice.repeat(engine.snapshot(SystemClock.elapsedRealtimeNanos()), room?.board); true }
            },
            flagLap = { store.addLapFlag(found.id, SystemClock.elapsedRealtimeNanos()) },
        )

        val fixes = replay?.let { path -> File(path).readLines().mapNotNull(RawFix::fromLogLine) }
        source = (fixes?.let(::ReplayGpsSource) ?: PhoneGpsSource(this)).also { it.start(::onFix) }
    }

    private fun onFix(raw: RawFix) {
        log?.append(raw)
        SessionHub.active.value?.monitor?.add(raw)
        val fix = clock.toFix(raw)
        val engine = engine
        val closed = if (fix != null && engine != null) engine.onFix(fix).closedLaps(engine) else emptyList()
        room?.onFix(raw, fix, closed)
        if (engine != null && fix != null) {
            for (lap in closed.filter { it.kind == LapKind.FLYING }) {
                val snap = engine.snapshot(fix.tNanos)
                voice?.onLap(lap.number, lap.timeMs, snap.lastLapWasBest, snap.lastLapDeltaMs, room?.board)
            }
        }
    }

    /** The lap the driver chose to race, or the all-time best when the mode asks for it. */
    private fun referenceLap(meta: SessionMeta): SharedLap? {
        val trackId = meta.trackId ?: return null
        return meta.referenceLap?.let { store.savedLap(trackId, it) }
            ?: store.allTimeBest(trackId).takeIf { meta.referenceMode != ReferenceMode.SESSION_BEST }
    }

    private fun bestLap(engine: SessionEngine): Lap? = engine.laps.laps.filter(Lap::countsForBest).minByOrNull(Lap::timeMs)

    override fun onDestroy() {
        val meta = meta
        if (meta != null) finish(meta)
        super.onDestroy()
    }

    private fun finish(meta: SessionMeta) {
        source?.stop()
        log?.close()
        motion?.stop()
        voice?.shutdown()
        room?.stop()
        val engine = engine
        val best = engine?.let(::bestLap)
        store.saveSession(meta.copy(endedAtMs = System.currentTimeMillis(), bestLapMs = best?.timeMs))
        if (engine != null) {
            val track = engine.track
            if (engine.zonePlanIsNew) engine.zonePlan?.let(store::saveZonePlan)
            val allTime = store.allTimeBest(track.id)
            if (best != null && (allTime == null || best.timeMs < allTime.lapMs)) {
                store.saveAllTimeBest(SharedLap.from(best, track, store.driverName,
                    LocalProjection(track.startFinish.center), System.currentTimeMillis()))
            }
        }
        store.clearActiveSession()
        this.meta = null
        SessionHub.active.value = null
        SessionHub.finished.value = meta.id
    }

    private fun notification(meta: SessionMeta): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Session", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Recording a session")
            .setContentText(meta.trackName ?: "No track")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "session"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_ID = "id"
        private const val EXTRA_REPLAY = "replay"

        /** Records session [sessionId], fed by the fix log at [replay] instead of the GPS when given. */
        fun start(context: Context, sessionId: String, replay: String? = null) {
            ContextCompat.startForegroundService(context, Intent(context, SessionService::class.java)
                .putExtra(EXTRA_ID, sessionId).putExtra(EXTRA_REPLAY, replay))
        }

        fun end(context: Context) {
            context.stopService(Intent(context, SessionService::class.java))
        }
    }
}

// ============================================================
// Helper — lift closed laps out of the live feed
// ============================================================

private fun List<TimingEvent>.closedLaps(engine: SessionEngine): List<Lap> =
    filterIsInstance<TimingEvent.LapCompleted>().map { it.lap.copy(mode = engine.mode) }
