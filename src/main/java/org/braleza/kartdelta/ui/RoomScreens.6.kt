package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.RoomInfo
import org.braleza.kartdelta.session.Store

private fun textOf(state: MutableState<String>) = state.value
private fun infoOf(state: MutableState<RoomInfo?>) = state.value
fun textOf2(state: MutableState<String>) = state.value
fun textOf3(state: MutableState<String>) = state.value

private fun flagOf(state: MutableState<Boolean>) = state.value
fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun textOf4(state: MutableState<String>) = state.value

/** Looks up the typed room code and shows the room, or an error message. */
private fun lookRoom(
    scope: CoroutineScope,
    codeText: MutableState<String>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: KdApi,
    store: Store,
    nav: (Screen) -> Unit,
    info: MutableState<RoomInfo?>,
) {
    // A null code returns here before anything is launched, leaving busy unchanged.
    val normalised = roomCodeFrom(textOf(codeText))
    if (normalised == null) {
        setText(msg, "A room code has 6 letters and digits.")
        return
    }
    // Clearing msg drops any earlier error before the new lookup.
    setFlag(busy, true); setText(msg, null)
    scope.launch {
        val found = io {
            // Register first if not registered yet.
            if (!api.registered) {
                // A blank stored driver name registers as "Driver".
                val name = store.driverName.ifBlank { "Driver" }
                api.ensureRegistered(name)
            }
            api.room(normalised)
        }
        found.onSuccess { room ->
            setInfo(info, room)
            // Already joined: go straight in.
            if (room.joined) nav(Screen.Room(room.code))
        }.onFailure { setText(msg, friendly(it)) }
        // Runs after either outcome, so busy clears on success and failure alike, even after
        // navigating into an already joined room.
        setFlag(busy, false)
    }
}

/** Marks busy and launches the join for the looked-up room. */
private fun joinRoomTap(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    store: Store,
    api: KdApi,
    code: RoomInfo,
    info: MutableState<RoomInfo?>,
    codeText: MutableState<String>,
    nav: (Screen) -> Unit,
) {
    // Busy is not cleared here; joinRoomFlow receives busy and msg to finish the tap.
    setFlag(busy, true); setText(msg, null)
    scope.launch { joinRoomFlow(store, api, code, info, codeText, nav, msg, busy) }
}
