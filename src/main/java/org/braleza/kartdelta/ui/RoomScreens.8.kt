package org.braleza.kartdelta.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.RoomInfo
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.SessionService
import org.braleza.kartdelta.session.Store

private fun currentRoom(state: MutableState<RoomInfo?>): RoomInfo? = state.value
private fun currentError(state: MutableState<String?>): String? = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPocketMode(state: MutableState<Boolean>): Boolean = state.value
private fun writePocketMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount(state: MutableState<Int>): Int = state.value
private fun writeCount(state: MutableState<Int>, value: Int) { state.value = value }

private fun launchRoomUpdate(scope: CoroutineScope, api: KdApi, current: RoomInfo, store: Store, count: MutableState<Int>, gone: MutableState<Boolean>) {
    scope.launch { count.value = store.roomCount(api, current.code) }
}

private fun openRoomResults(go: (Screen) -> Unit, current: RoomInfo) {
    go(Screen.RoomResults(current.code))
}

private fun openWatchUrl(context: Context, current: RoomInfo) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(current.watchUrl)))
}

private fun startSession(
    store: Store,
    room: RoomInfo,
    context: Context,
    pocketMode: MutableState<Boolean>
) {
    // Only one session may run at a time, so a second start while one is active is ignored.
    if (SessionHub.active.value != null) return

    // Reuse the stored track only when it matches the room's copy.
    val track = store.track(room.track.id)?.takeIf { it == room.track }
        ?: TrackCodec.validate(room.track).also { imported ->
            if (store.track(imported.id) == null) store.saveTrack(imported)
        }

    // The same pocket-mode value is saved as the preference and passed to the new session, so the
    // two agree.
    store.setPocketMode(readPocketMode(pocketMode))
    // Null when no member's name equals the driver name; with duplicate names the first match
    // wins.
    val myKart = room.members.firstOrNull { it.name == store.driverName }?.kart
    val meta = store.newSession(
        track,
        ReferenceMode.SESSION_BEST,
        lapCount = null,
        durationMin = room.durationMin,
        kart = myKart,
        pocketMode = readPocketMode(pocketMode),
        roomCode = room.code,
    )
    // The service receives only the session id and works from the stored session.
    SessionService.start(context, meta.id)
}

private fun runRoomAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: Store,
    api: KdApi,
    room: MutableState<RoomInfo?>,
    err: MutableState<String?>,
    action: () -> RoomInfo
) {
    // Set before launching so the flag is already up when this returns.
    writeBusy(busy, true)
    scope.launch {
        // The action's outcome arrives as a Result, so an exception from it reaches onFailure
        // instead of escaping the coroutine.
        io { action() }
            .onSuccess { info ->
                setRoom(room, info)
                // The room is stored under its own code, so a later save for the same code
                // replaces it.
                store.saveRoom(info.code, api.encodeRoom(info))
            }
            .onFailure { setError(err, it.friendly()) }
        // Runs after either branch, so the busy flag clears on success and on failure alike.
        writeBusy(busy, false)
    }
}

private fun startRoom(api: KdApi, current: RoomInfo) = api.start(current.code)
private fun setGridPhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "grid")
private fun finishRoom(api: KdApi, current: RoomInfo) = api.finish(current.code)
private fun setRacePhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "race")
private fun setPracticePhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "practice")
private fun setQualyPhase(api: KdApi, current: RoomInfo) = api.setPhase(current.code, "qualy")

private fun invokeRoomAction(
    action: () -> RoomInfo,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: Store,
    api: KdApi,
    room: MutableState<RoomInfo?>,
    err: MutableState<String?>,
) {
    runRoomAction(scope, busy, store, api, room, err, action)
}

private fun endRoom(api: KdApi, current: RoomInfo) = api.finish(current.code)
