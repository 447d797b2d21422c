/*
 * Draws the home screen: a scrolling content area above a fixed bottom bar of four tab items. The
 * content shown is picked by the tab value the caller passes in. A tap on a tab only travels out
 * through onTab, and every screen change goes out through go, so the caller owns both the selected
 * tab and navigation. The tracks and sessions lists are read from store and remembered against
 * dataVersion, so they reload only when the caller changes that number. The More tab runs backup
 * creation and restore in a coroutine, guarded by a shared busy flag, and reports a finished
 * restore through onDataChanged.
 */
package org.braleza.kartdelta.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.Store

/** Home: the four sections of the app behind a bottom bar. */
@Composable
fun HomeShell(
    tab: HomeTab,
    onTab: (HomeTab) -> Unit,
    store: Store,
    hasLocation: Boolean,
    dataVersion: Int,
    go: (Screen) -> Unit,
    onRequestLocation: () -> Unit,
    onImportFile: () -> Unit,
    onScanQr: () -> Unit,
    onDataChanged: () -> Unit,
) {
    // The inner column takes weight(1f), so the bottom bar keeps its own height and the tab
    // content gets the rest of the screen, scrolling when it overflows.
    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        // statusBarsPadding comes before verticalScroll, so the inset stays outside the scrolled
        // area. The 18dp padding comes after it and scrolls with the content.
        Column(
            Modifier
                .weight(1f)
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only the selected tab is composed. Switching tabs drops the others from composition,
            // so any state they remember, such as the More tab's busy flag and note, starts fresh
            // when that tab is shown again.
            when (tab) {
                HomeTab.DRIVER -> DriverTab(store, hasLocation, dataVersion, go, onRequestLocation)
                HomeTab.TRACKS -> TracksTab(store, dataVersion, go, onImportFile, onScanQr)
                HomeTab.SESSIONS -> SessionsTab(store, dataVersion, go)
                HomeTab.MORE -> MoreTab(store, go, onDataChanged)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
        // background is applied before navigationBarsPadding, so the Kd.paper fill reaches under
        // the system navigation bar while the items sit above it.
        Row(Modifier.fillMaxWidth().background(Kd.paper).navigationBarsPadding()) {
            // Each item is marked selected by comparing tab with its own value. A click only
            // reports that value through onTab, and the bar changes once the caller passes the new
            // tab back.
            TabItem("Driver", tab == HomeTab.DRIVER, { iconDriver(it) }) { onTab(HomeTab.DRIVER) }
            TabItem("Tracks", tab == HomeTab.TRACKS, { iconTrack(it) }) { onTab(HomeTab.TRACKS) }
            TabItem("Sessions", tab == HomeTab.SESSIONS, { iconList(it) }) { onTab(HomeTab.SESSIONS) }
            TabItem("More", tab == HomeTab.MORE, { iconMore(it) }) { onTab(HomeTab.MORE) }
        }
    }
}

/**
 * weight(1f) gives all four items an equal share of the row. clickable comes before padding, so
 * the padded area is also part of the touch target.
 */
@Composable
private fun RowScope.TabItem(
    label: String,
    selected: Boolean,
    icon: DrawScope.(Color) -> Unit,
    onClick: () -> Unit,
) {
    // The same color goes to the icon and the label, so both show Kd.flag when selected and
    // Kd.steel otherwise.
    val color = if (selected) Kd.flag else Kd.steel
    Column(
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The icon lambda draws into a 22dp canvas with DrawScope as its receiver and gets the
        // chosen color as its argument.
        Canvas(Modifier.size(22.dp)) { icon(color) }
        Text(label, style = smallStyle.copy(color = color, fontWeight = FontWeight.SemiBold))
    }
}

@Composable
private fun ColumnScope.DriverTab(
    store: Store,
    hasLocation: Boolean,
    dataVersion: Int,
    go: (Screen) -> Unit,
    onRequestLocation: () -> Unit,
) {
    // The location prompt is added above the start button only while hasLocation is false; the
    // button itself is shown either way.
    if (!hasLocation) {
        Column(
            Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Kart Delta needs your location to time laps.", style = bodyStyle)
            SecondaryButton("Allow location", Modifier.fillMaxWidth(), Kd.flag, onRequestLocation)
        }
    }
    // Screen.Start(null) starts with no track chosen, unlike the Drive button in TracksTab, which
    // passes a track id.
    PrimaryButton("Start a session", Modifier.fillMaxWidth()) { go(Screen.Start(null)) }
    RoomsSection(store, dataVersion, go)
}

@Composable
private fun ColumnScope.TracksTab(
    store: Store,
    dataVersion: Int,
    go: (Screen) -> Unit,
    onImportFile: () -> Unit,
    onScanQr: () -> Unit,
) {
    // store.tracks() runs on first composition and again only when dataVersion changes, so changes
    // to stored tracks appear here only after the caller changes dataVersion.
    val tracks = remember(dataVersion) { store.tracks() }
    Text("Your tracks", style = headingStyle)
    // On an empty list the hint is shown, but the new, import and scan buttons below are still
    // added.
    if (tracks.isEmpty()) {
        Text("No tracks yet. Draw one, import a file or scan a track's QR code.", style = bodyStyle)
    }
    for (track in tracks) {
        Column(
            Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(track.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton("Drive", Modifier.weight(1f)) { go(Screen.Start(track.id)) }
                // Edit passes the track id to the editor, while New track below opens
                // Screen.Editor() with no id.
                SecondaryButton("Edit", Modifier.weight(1f)) { go(Screen.Editor(track.id)) }
            }
            SecondaryButton("Leaderboard", Modifier.fillMaxWidth()) { go(Screen.Leaderboard(track.id)) }
        }
    }
    PrimaryButton("New track", Modifier.fillMaxWidth()) { go(Screen.Editor()) }
    SecondaryButton("Import a file", Modifier.fillMaxWidth(), onClick = onImportFile)
    SecondaryButton("Scan a QR code", Modifier.fillMaxWidth(), onClick = onScanQr)
}

@Composable
private fun ColumnScope.SessionsTab(store: Store, dataVersion: Int, go: (Screen) -> Unit) {
    // This follows the same remember rule as the tracks list: store.sessions() reruns only when
    // dataVersion changes.
    val sessions = remember(dataVersion) { store.sessions() }
    Text("Your sessions", style = headingStyle)
    if (sessions.isEmpty()) {
        Text("No sessions yet.", style = bodyStyle)
        // With no sessions the tab ends here, so the date format and the list box are never built.
        return
    }
    // The formatter is remembered once per composition of this tab and uses a medium date and a
    // short time in the default locale.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    Column(Modifier.fillMaxWidth().background(Kd.paper)) {
        // A divider goes before every row except the first, so three sessions get two dividers.
        sessions.forEachIndexed { i, meta ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Kd.rule))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { go(Screen.Review(meta.id)) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // A session without a trackName shows "No track".
                    Text(meta.trackName ?: "No track", style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                    // startedAtMs is used as milliseconds since the epoch, the unit that
                    // java.util.Date takes.
                    Text(format.format(Date(meta.startedAtMs)), style = smallStyle)
                }
                // When bestLapMs is null the row shows no lap time.
                meta.bestLapMs?.let { Text(formatLap(it), style = digits(20, color = Kd.ink)) }
            }
        }
    }
}

@Composable
private fun ColumnScope.MoreTab(store: Store, go: (Screen) -> Unit, onDataChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy is shared by making and restoring a backup, so neither can start while the other is
    // running. Both actions are handed this state together with note.
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // OpenDocument gives a null uri when the picker is cancelled. busy is checked again here
    // because the result arrives later than the click that opened the picker.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !busy.value) {
            busy.value = true
            scope.launch {
                BackupPickAction(context, store, uri, note, busy).run()
                // onDataChanged runs only after the restore action's run returns, so the caller
                // hears of the possibly changed data after the restore has finished.
                onDataChanged()
            }
        }
    }

    UpdateBanner()
    SecondaryButton("Settings", Modifier.fillMaxWidth()) { go(Screen.Settings) }
    SecondaryButton("Account", Modifier.fillMaxWidth()) { go(Screen.Account) }
    SecondaryButton("Driver profile", Modifier.fillMaxWidth()) { go(Screen.Driver) }
    SecondaryButton("GPS probe", Modifier.fillMaxWidth()) { go(Screen.Probe) }
    SecondaryButton("Leagues", Modifier.fillMaxWidth()) { go(Screen.Leagues()) }

    Text("Backup", style = headingStyle)
    Text("Every track, session and saved lap in one file.", style = smallStyle)
    SecondaryButton("Make a backup", Modifier.fillMaxWidth()) {
        if (!busy.value) {
            busy.value = true
            // busy is set before the coroutine starts, so a second tap made in the meantime does
            // nothing.
            scope.launch { BackupCreateAction(context, store, busy, note).run() }
        }
    }
    SecondaryButton("Restore a backup", Modifier.fillMaxWidth()) {
        if (!busy.value) picker.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
    }
    // The working line and the note are shown under the backup buttons while their states call for
    // them.
    if (busy.value) Text("Working…", style = smallStyle)
    if (note.value.isNotEmpty()) Text(note.value, style = bodyStyle)

    Column(
        Modifier.fillMaxWidth().padding(top = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        KdMark(Modifier.size(64.dp))
        Text("Kart Delta", style = smallStyle)
    }
}
