package org.braleza.kartdelta

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.SessionService
import org.braleza.kartdelta.session.Store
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
import org.braleza.kartdelta.ui.Screen
import org.braleza.kartdelta.ui.DirectorJoinScreen
import org.braleza.kartdelta.ui.AccountScreen
import org.braleza.kartdelta.ui.DriverScreen
import org.braleza.kartdelta.ui.SettingsScreen
import org.braleza.kartdelta.ui.StartScreen
import org.braleza.kartdelta.ui.bodyStyle

/**
 * Routes between screens with a saved back stack. While a drive session is active, DriveScreen
 * replaces every other screen.
 */
@Composable
private fun App(
    store: Store,
    enabled: Boolean,
    index: Int,
    message: String?,
    screen: Screen?,
    onPendingShown: () -> Unit,
    onDismissMessage: () -> Unit,
    onDataChanged: () -> Unit,
    onShellPrimary: () -> Unit,
    onShellSecondary: () -> Unit,
    onRoomJoinAction: () -> Unit,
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
                    enabled,
                    index,
                    ::go,
                    onShellPrimary,
                    onShellSecondary,
                    onRoomJoinAction,
                    onDataChanged,
                )
                Screen.Driver -> DriverScreen(store, {
                    onDataChanged()
                    back()
                })
                Screen.Account -> AccountScreen(store, ::back)
                is Screen.Start -> StartScreen(store, current.trackId, ::back)
                is Screen.Editor -> EditorScreen(store, current.trackId, current.sessionId, enabled, {
                    onDataChanged()
                    back()
                })
                is Screen.Review -> ReviewScreen(store, current.sessionId, ::back, ::go, onDataChanged)
                Screen.Probe -> ProbeScreen(enabled, ::back)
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
                is Screen.RoomJoin -> RoomJoinScreen(store, current.code, onRoomJoinAction, ::back, {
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
