package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 46.dp)
            .background(if (selected) Kd.flag else Kd.paper, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            style = bodyStyle.copy(
                color = if (selected) Kd.board else Kd.ink,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/**
 * Becomes this room's race director, then goes straight into it.
 */
@Composable
fun DirectorJoinScreen(store: Store, code: String, token: String, onBack: () -> Unit, go: (Screen) -> Unit) {
    // Kept across recompositions.
    val api = remember { KdApi(store) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on code and token, so the claim runs once per pair and reruns only if either changes,
    // not on recomposition.
    LaunchedEffect(code, token) {
        io {
            // A blank driver name falls back to "Race director".
            api.ensureRegistered(store.driverName.ifBlank { "Race director" })
            val info = api.becomeDirector(code, token)
            // The room is saved before `info` is returned, so navigation happens only once saving
            // has succeeded; a failure in registering, claiming or saving lands in onFailure
            // instead.
            store.saveRoom(info.code, api.encodeRoom(info))
            info
        }.onSuccess { info -> go(Screen.Room(info.code)) }.onFailure { error = it.friendly() }
    }
    Column(Modifier.fillMaxSize().background(Kd.concrete), verticalArrangement = Arrangement.Top) {
        TopBar("Race director", onBack)
        // An error replaces the progress text; nothing retries.
        Text(
            error ?: "Opening room $code as its race director…",
            Modifier.padding(18.dp), style = bodyStyle
        )
    }
}
