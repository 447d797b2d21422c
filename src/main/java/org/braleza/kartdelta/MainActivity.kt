package org.braleza.kartdelta

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import kotlinx.coroutines.delay
import org.braleza.kartdelta.core.CardRow
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.ShareCards
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.analyzeSession
import org.braleza.kartdelta.session.BackupIo
import org.braleza.kartdelta.session.BoardControls
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.SessionService
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.ui.BoardGallery
import org.braleza.kartdelta.ui.BoardGalleryScreen
import org.braleza.kartdelta.ui.KartDeltaTheme
import org.braleza.kartdelta.ui.Screen
import org.braleza.kartdelta.ui.ShareCardRenderer
import org.braleza.kartdelta.ui.Sharing
import org.braleza.kartdelta.ui.SplashLap
import org.braleza.kartdelta.ui.roomCodeFrom
import org.braleza.kartdelta.update.AppUpdate
import org.braleza.kartdelta.update.UpdateJob
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.ui.Kd
import org.braleza.kartdelta.ui.DriveScreen
import org.braleza.kartdelta.ui.EditorScreen
import org.braleza.kartdelta.ui.HomeShell
import org.braleza.kartdelta.ui.HomeTab
import org.braleza.kartdelta.ui.LeaderboardScreen
import org.braleza.kartdelta.ui.LeagueScreen
import org.braleza.kartdelta.ui.LeaguesScreen
import org.braleza.kartdelta.ui.ProbeScreen
import org.braleza.kartdelta.ui.ReviewScreen
import org.braleza.kartdelta.ui.RoomCreateScreen
import org.braleza.kartdelta.ui.RoomJoinScreen
import org.braleza.kartdelta.ui.RoomResultsScreen
import org.braleza.kartdelta.ui.RoomScreen
import org.braleza.kartdelta.ui.DirectorJoinScreen
import org.braleza.kartdelta.ui.AccountScreen
import org.braleza.kartdelta.ui.DriverScreen
import org.braleza.kartdelta.ui.SettingsScreen
import org.braleza.kartdelta.ui.StartScreen
import org.braleza.kartdelta.ui.bodyStyle

class MainActivity : ComponentActivity() {
    private lateinit var store: Store

    // Whether the "splash lap" plays over the home screen.
    private var splash by mutableStateOf(false)

    // Shown as a dismissable popup (errors, import results) so the user acknowledges them.
    private var message by mutableStateOf<String?>(null)

    // Whether fine location is granted.
    private var hasLocation by mutableStateOf(false)

    // Bumped whenever stored data changes so lists recompose.
    private var dataVersion by mutableStateOf(0)

    // A destination carried by an App Link or a scanned room QR, handed to App so it
    // opens that screen. Null means there is nothing to navigate to.
    private var pendingScreen by mutableStateOf<Screen?>(null)

    // QA harness. Non-null -> skip the normal UI and show the storyboard gallery.
    private var boardDemo by mutableStateOf<Int?>(null)

    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Refresh first: resumeInterruptedSession reads hasLocation and does nothing without
            // it.
            refreshPermission()
            // Once consent lands, pick up a session that was interrupted.
            resumeInterruptedSession()
        }

    private val filePicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importUri(uri)
        }

    // QR scan via ZXing. A cancel (null contents) is a silent no-op. Otherwise the text goes
    // through the shared importer and its result message shows in the dismissable dialog.
    private val qrScanner = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@registerForActivityResult
        // A lobby QR encodes a room join URL / room code. Route it to Room Join (which
        // prefills the code) instead of the track importer.
        roomCodeFrom(text)?.takeIf { "racelink.example" in text }
            ?.let {
                pendingScreen = Screen.RoomJoin(it)
                return@registerForActivityResult
            }
        // The importer's result, success or failure, becomes the dismissable message.
        message = Sharing.importQr(store, text)
        dataVersion++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setContent so the first frame already draws behind the transparent,
        // dark-styled system bars.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        // The gallery's own landscape request recreates the activity on a phone held upright.
        if (savedInstanceState?.containsKey("boardDemo") == true) boardDemo = savedInstanceState.getInt("boardDemo")
        store = Store(this)
        store.installBuiltInTracks(assets)   // ship stock circuits + demo replays (idempotent)
        store.installBuiltInZones(assets)    // ship stock LapRadar zones (idempotent)
        if (AppUpdate.available()) {
            UpdateJob.schedule(this)         // background update checks
        }
        refreshPermission()
        if (!hasLocation) {
            // Ask for location (and notifications) up front.
            val foreground = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            // Notifications are requested only in this first prompt; the later location prompt
            // asks for location alone.
            permissions.launch(foreground)
        }

        // Once per process: play the logo lap before the home screen on a cold open.
        splash = wantsSplash(savedInstanceState)

        setContent {
            KartDeltaTheme {
                // QA: an explicit boardDemo intent takes over the whole screen.
                val demo = boardDemo
                if (demo != null) {
                    BoardGalleryScreen(demo, this@MainActivity)
                    return@KartDeltaTheme
                }
                Box(Modifier.fillMaxSize()) {
                    // While the splash plays, mount the home screen only after a short delay.
                    var homeReady by remember { mutableStateOf(!splash) }
                    if (!homeReady) {
                        LaunchedEffect(Unit) {
                            delay(200)
                            homeReady = true
                        }
                    }
                    if (homeReady) App(
                        store = store,
                        hasLocation = hasLocation,
                        dataVersion = dataVersion,
                        message = message,
                        screen = pendingScreen,
                        onPendingShown = { pendingScreen = null },
                        onDismissMessage = { message = null },
                        onDataChanged = { dataVersion++ },
                        onRequestLocation = {
                            permissions.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                )
                            )
                        },
                        onImportFile = {
                            filePicker.launch(arrayOf("application/json", "application/octet-stream", "*/*"))
                        },
                        onScanQr = {
                            qrScanner.launch(
                                ScanOptions()
                                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                    .setPrompt("Point at the track's QR code")
                                    .setBeepEnabled(false)
                                    .setOrientationLocked(false)
                            )
                        },
                    )
                    // Drawn after App inside the Box, so the splash covers the home screen that is
                    // already mounting underneath.
                    if (splash) {
                        SplashLap(onDone = { splash = false })
                    }
                }
            }
        }
        handleIntent(intent)
    }

    /**
     * The splash plays only on a fresh launcher open, once per process, and only when no
     * session is running or flagged active.
     */
    private fun wantsSplash(savedInstanceState: Bundle?): Boolean {
        // The once-per-process flag is set before the intent checks, so a cold start from a link,
        // share or QR consumes it too, and a later launcher open in the same process shows no
        // splash.
        if (savedInstanceState != null || SplashGate.shown) return false
        SplashGate.shown = true
        val launch = intent
        if (launch != null) {
            // Any action other than MAIN, any data URI, or any non-empty extras means a link,
            // share or tool launch, which skips the splash.
            if (launch.action != Intent.ACTION_MAIN || launch.data != null) return false
            val extras = launch.extras
            if (extras != null && !extras.isEmpty) return false
        }
        return SessionHub.active.value == null && store.activeSessionId() == null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent see the new one, and handleIntent's action rewrite applies to it.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        boardDemo?.let { outState.putInt("boardDemo", it) }
    }

    override fun onResume() {
        super.onResume()
        AppUpdate.appVisible = true
        // Same order as the permission callback: hasLocation must be current before the resume
        // check.
        refreshPermission()
        resumeInterruptedSession()
    }

    override fun onPause() {
        AppUpdate.appVisible = false
        super.onPause()
    }

    /**
     * Physical volume buttons as hands-free board controls, only while a non-pocket session
     * is live AND the setting is on: otherwise the keys stay the system volume keys.
     * Acts on key-down only; both edges are consumed while armed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val live = SessionHub.active.value
        val boardArmed = (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
            live?.engine != null && !live.meta.pocket && store.volumeButtons
        if (boardArmed) {
            // Only the first key-down acts, so holding the key does not repeat the action; the
            // key-up and repeats are still swallowed below.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // live is non-null here because boardArmed requires live?.engine to be non-null.
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) BoardControls.volumeUp(store, live)
                else BoardControls.nextMode(live)   // volume-down = next mode
            }
            return true   // consume both edges while armed
        }
        return super.dispatchKeyEvent(event)
    }

    private fun refreshPermission() {
        hasLocation = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * App open / permission granted: if a session is still flagged active but nothing is
     * running, restart the session service for it. No-op while a session is live.
     */
    private fun resumeInterruptedSession() {
        // Without location the service is not started, even if a session is flagged active.
        if (!hasLocation || SessionHub.active.value != null) return
        store.activeSessionId()?.let { SessionService.start(this, it) }
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        handleDebugReplay(intent)
        handleDebugCards(intent)
        handleDebugBoards(intent)

        // An App Link (https://racelink.example/...): a director link, a league link or a
        // room link queues its screen; anything unmatched just opens the app.
        if (intent.action == Intent.ACTION_VIEW && intent.data != null &&
            intent.data!!.scheme == "https" && intent.data!!.host == "racelink.example"
        ) {
            var matched = false
            // League code: six letters or digits 2-9, uppercased, so a lowercase link gives the
            // same screen.
            Regex("^https://racelink\\.example/lj/([A-Za-z2-9]{6})/?$")
                .find(intent.data.toString())?.groupValues?.get(1)?.uppercase()?.let {
                    pendingScreen = Screen.Leagues(it)
                    matched = true
                }
            // Director link: the six-character code is uppercased, but the twelve-character part
            // is passed exactly as matched.
            Regex("^https://racelink\\.example/d/([A-Za-z2-9]{6})/([a-z2-9]{12})/?$")
                .find(intent.data.toString())?.let {
                    pendingScreen = Screen.Director(it.groupValues[1].uppercase(), it.groupValues[2])
                    matched = true
                }
            // Otherwise a room join link routes to the Room Join screen to prefill the code.
            if (!matched) {
                roomCodeFrom(intent.data.toString())?.let {
                    pendingScreen = Screen.RoomJoin(it)
                }
            }
            // Rewriting the action marks the link as handled, and the return keeps an App Link
            // from ever reaching the file importer below.
            intent.action = Intent.ACTION_MAIN
            return
        }

        val uri: Uri? = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // A share carries its file in EXTRA_STREAM rather than in the intent data.
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        }
        if (uri != null) {
            importUri(uri)
            intent.action = Intent.ACTION_MAIN   // don't re-import on rotation
        }
    }

    /**
     * Demo tooling: end the running session, or start recording a session fed by a replay
     * file instead of live GPS, optionally after joining a room.
     */
    private fun handleDebugReplay(intent: Intent) {
        if (intent.getBooleanExtra("endSession", false)) {
            // Removed so the same intent handled again does not end a second session.
            intent.removeExtra("endSession")
            SessionService.end(this)
            return
        }
        val trackPath = intent.getStringExtra("trackFile") ?: return
        val replay = intent.getStringExtra("replay")
        // Both extras are removed before any work so the same intent cannot start a second
        // session.
        intent.removeExtra("trackFile")
        intent.removeExtra("replay")
        val replayTrack = TrackCodec.decode(File(trackPath).readText())
        store.saveTrack(replayTrack)
        val pocket = intent.getBooleanExtra("pocket", false)
        val countdown = intent.getIntExtra("countdown", 0)
        val room = intent.getStringExtra("room")
        if (room != null) {
            val driver = intent.getStringExtra("driver") ?: "Driver"
            val kart = intent.getStringExtra("kart")
            intent.removeExtra("room")
            // Register and join off the main thread, then start the session on it.
            Thread {
                val result = runCatching {
                    val api = KdApi(store)
                    store.driverName = driver
                    api.ensureRegistered(driver)
                    val info = api.join(room, driver, kart)
                    store.saveRoom(info.code, api.encodeRoom(info))
                    info
                }
                runOnUiThread {
                    result.onSuccess { info ->
                        val session = store.newSession(
                            replayTrack, ReferenceMode.SESSION_BEST, null,
                            info.durationMin, kart, pocket, info.code,
                        )
                        // A room session takes its duration from the room, not from the countdown
                        // extra.
                        SessionService.start(this, session.id, replay)
                    }
                    result.exceptionOrNull()?.let { details ->
                        message = "Room: ${details.message}"
                    }
                }
            }.start()
            return
        }
        // Without a room, countdown defaults to 0 when the extra is absent.
        store.newSession(
            replayTrack, ReferenceMode.SESSION_BEST, null,
            countdownMinutes = countdown,
            pocket = pocket,
        ).let { SessionService.start(this, it.id, replay) }
    }

    /**
     * Demo card generation: replay a log file through the real engine and render the
     * session and race share cards to cache - no session started.
     */
    private fun handleDebugCards(intent: Intent) {
        val cardTrack = intent.getStringExtra("cardTrack") ?: return
        val cardLog = intent.getStringExtra("cardLog") ?: return
        intent.removeExtra("cardTrack")
        val track = TrackCodec.decode(File(cardTrack).readText())
        val fixes = File(cardLog).readLines().mapNotNull { RawFix.fromLogLine(it) }
        // With no overall result nothing is drawn and no message is shown.
        val overall = analyzeSession(track, fixes).overall ?: return
        val out = File(cacheDir, "share").also { it.mkdirs() }
        fun save(name: String, bm: Bitmap) =
            File(out, name).outputStream().use {
                // PNG is lossless, so the quality value of 100 has no effect.
                bm.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        val sc = ShareCards.session(track.name, "27 Nov 2026", "Eric", "14", overall) ?: return
        save("demo-session-free.png", ShareCardRenderer.session(this, sc, pro = false))
        save("demo-session-pro.png", ShareCardRenderer.session(this, sc, pro = true))
        // Sample position of each driver on every lap, for the race cards.
        fun ls(vararg s: Int) = s.toList()
        // Six drivers, twelve laps each; the last entries give the finishing order a, me, b, d, c,
        // e.
        val laps = mapOf(
            "me" to ls(5, 5, 4, 4, 3, 3, 3, 2, 2, 2, 2, 2),
            "a" to ls(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
            "b" to ls(2, 2, 2, 3, 4, 4, 4, 3, 3, 3, 3, 3),
            "c" to ls(3, 3, 3, 2, 2, 2, 2, 4, 4, 4, 5, 5),
            "d" to ls(4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 4, 4),
            "e" to ls(6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6),
        )
        val race = ShareCards.race(
            "KNO sexta à noite", "KNO Itupetro   27 Nov 2026",
            false, "me", 2, 6,
            5, 71_598L, true, "4.3 s",
            12, 12, laps,
        )
        save("demo-race.png", ShareCardRenderer.race(this, race, false))

        val won = ShareCards.race(
            "KNO sexta", "KNO Itupetro   27 Nov 2026",
            false, "a", 1, 6,
            1, 70_998L, false, "1.2 s",
            12, 12, laps,
        )
        save("demo-race-won.png", ShareCardRenderer.race(this, won, true))

        // Qualifying card, with the timed grid as its rows.
        val grid = listOf("Ana" to "1:10.0", "Bruno" to "1:10.2", "Eric" to "1:10.4",
            "Carla" to "1:11.1", "Davi" to "1:12.9", "Fabio" to "1:13.4")
            .mapIndexed { i, (name, time) -> CardRow(i + 1, name, time, name == "Eric") }
        val quali = ShareCards.race(
            "Treino classificatório", "KNO Itupetro   27 Nov 2026",
            true, "me", 3, 6,
            null, 70_412L, false, "0.4 s",
            6, 0, emptyMap(), grid,
        )
        save("demo-qualy.png", ShareCardRenderer.race(this, quali, false))
        message = "Cards drawn in cache/share."
    }

    /**
     * QA: render a storyboard gallery frame without driving, in landscape with the
     * system bars hidden.
     */
    private fun handleDebugBoards(intent: Intent) {
        // The hasExtra check matters because getIntExtra returns 0 when the extra is absent, which
        // would look like frame 0.
        if (!intent.hasExtra("boardDemo")) return
        val idx = intent.getIntExtra("boardDemo", 0)
        intent.removeExtra("boardDemo")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.systemBars())
        }
        val frames = BoardGallery.frames
        // The index is clamped for the log line, e.g. 99 with 20 frames logs frame 19.
        frames[idx.coerceIn(0, frames.lastIndex)].let {
            Log.i("KdGallery", "$idx/${frames.size}|${it.group}|${it.title}|${it.detail}")
        }
        // A non-null boardDemo makes setContent show the gallery instead of the app.
        boardDemo = idx
    }

    private fun importUri(uri: Uri) {
        // A backup file -> full restore, on a background thread.
        if (BackupIo.looksLikeBackup(this, uri)) {
            message = "Restoring the backup…"
            Thread {
                val restoreMsg = BackupIo.restore(this, store, uri)
                runOnUiThread { message = restoreMsg; dataVersion++ }
            }.start()
            return
        }
        message = Sharing.import(this, store, uri)
        dataVersion++
    }
}

/**
 * Routes between screens with a saved back stack. While a drive session is active, DriveScreen
 * replaces every other screen.
 */
@Composable
private fun App(
    store: Store,
    hasLocation: Boolean,
    dataVersion: Int,
    message: String?,
    screen: Screen?,
    onPendingShown: () -> Unit,
    onDismissMessage: () -> Unit,
    onDataChanged: () -> Unit,
    onRequestLocation: () -> Unit,
    onImportFile: () -> Unit,
    onScanQr: () -> Unit,
) {
    val context = LocalContext.current
    val active by SessionHub.active.collectAsState()
    val finished by SessionHub.finished.collectAsState()
    // The navigation stack is saved as encoded screens; an empty restore falls back to Home.
    val stack = rememberSaveable(
        saver = listSaver<SnapshotStateList<Screen>, String>(
            save = { list -> list.map { it.encode() } },
            restore = { saved ->
                val restored = mutableStateListOf<Screen>()
                restored.addAll(saved.mapNotNull { Screen.decode(it) }.ifEmpty { listOf(Screen.Home) })
                restored
            },
        ),
    ) { mutableStateListOf<Screen>(Screen.Home) }
    // The stack is never empty: it starts as Home, a restore falls back to Home, and back() keeps
    // the last entry. So last() cannot throw here.
    val current = stack.last()
    var tab by rememberSaveable { mutableStateOf(HomeTab.DRIVER) }

    fun go(next: Screen) {
        stack.add(next)
    }

    // The bottom entry is never popped. A root back press is left to the system instead.
    fun back() {
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
        }
    }

    // A finished session resets navigation to Home with its Review on top. Clearing the hub value
    // means each result is consumed once.
    LaunchedEffect(finished) {
        finished?.let { sessionId ->
            stack.clear()
            stack.add(Screen.Home)
            stack.add(Screen.Review(sessionId))
            SessionHub.finished.value = null
            onDataChanged()
        }
    }

    // A pending screen is pushed over whatever is showing. onPendingShown lets the caller clear it
    // so it is not pushed again.
    LaunchedEffect(screen) {
        screen?.let {
            stack.add(it)
            onPendingShown()
        }
    }

    // Auto-dismiss after 6 s. A new message restarts the timer because the key changes, but the
    // same text again does not.
    LaunchedEffect(message) {
        if (message != null) {
            delay(6000L)
            onDismissMessage()
        }
    }

    Box(Modifier.fillMaxSize().background(Kd.concrete)) {
        // Copied to a local so the null check smart-casts; the delegated property cannot be
        // smart-cast.
        val session = active
        if (session != null) {
            // Swallows back while driving, so the session can only be left through the end
            // callback.
            BackHandler {}
            DriveScreen(session, { SessionService.end(context) })
        } else {
            // Only enabled above the root, so back at Home reaches the system.
            BackHandler(stack.size > 1) { back() }
            when (current) {
                Screen.Home -> HomeShell(
                    tab,
                    { tab = it },
                    store,
                    hasLocation,
                    dataVersion,
                    ::go,
                    onRequestLocation,
                    onImportFile,
                    onScanQr,
                    onDataChanged,
                )
                Screen.Driver -> DriverScreen(store, {
                    onDataChanged()
                    back()
                })
                Screen.Account -> AccountScreen(store, ::back)
                is Screen.Start -> StartScreen(store, current.trackId, ::back)
                is Screen.Editor -> EditorScreen(store, current.trackId, current.sessionId, hasLocation, {
                    onDataChanged()
                    back()
                })
                is Screen.Review -> ReviewScreen(store, current.sessionId, ::back, ::go, onDataChanged)
                Screen.Probe -> ProbeScreen(hasLocation, ::back)
                Screen.Settings -> SettingsScreen(store, ::back)
                is Screen.RoomCreate -> RoomCreateScreen(store, current.leagueCode, ::back, {
                    // Replaces this screen instead of stacking on it, so back skips it.
                    stack.removeAt(stack.lastIndex)
                    go(it)
                })
                is Screen.Leagues -> LeaguesScreen(store, current.joinCode, ::back, ::go)
                is Screen.League -> LeagueScreen(store, current.code, ::back, ::go)
                is Screen.Director -> DirectorJoinScreen(store, current.code, current.token, ::back, {
                    stack.removeAt(stack.lastIndex)
                    go(it)
                })
                is Screen.RoomJoin -> RoomJoinScreen(store, current.code, onScanQr, ::back, {
                    stack.removeAt(stack.lastIndex)
                    go(it)
                })
                is Screen.Room -> RoomScreen(store, current.code, ::back, ::go)
                is Screen.RoomResults -> RoomResultsScreen(store, current.code, ::back)
                is Screen.Leaderboard -> LeaderboardScreen(store, current.trackId, ::back, onDataChanged)
            }
        }
        // Hidden while driving. The timer above still runs, so the message may expire unseen.
        if (message != null && session == null) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Kd.dimSlab)
                    .clickable(onClick = onDismissMessage)
                    .navigationBarsPadding()
                    .padding(16.dp),
            ) {
                Text(message, style = bodyStyle.copy(color = Kd.chalk))
            }
        }
    }
}
