/*
 * Shows the user's settings as groups of switches and single-choice rows, and saves each change as
 * soon as it is made. Each setting is read from the Store once into remembered Compose state. A
 * tap updates that state, which the rows read, and writes the same value back to the Store. The
 * language and volume-up rows are built from VOICE_LANGUAGES and VOLUME_UP_CHOICES, so an entry
 * added to either list gets its own row.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.session.VOLUME_UP_CHOICES

/** What each volume-up choice in [VOLUME_UP_CHOICES] is called, with what it does. */
private val VOLUME_UP_LABELS = mapOf(
    "callout" to ("Repeat the callout" to "Says your last lap again, and your place in a room"),
    "flag" to ("Flag the lap" to "Marks the lap to look at in the session review"),
    "off" to ("Nothing" to "Volume up does nothing in a session"),
)

/**
 * The languages the voice callouts speak (VoiceCallouts: "pt", "en", anything else follows
 * the phone), with what each means.
 */
private val VOICE_LANGUAGES = listOf(
    Triple("auto", "Phone language", "Portuguese when the phone is in Portuguese, otherwise English"),
    Triple("en", "English", "Callouts in English"),
    Triple("pt", "Português", "Callouts in Brazilian Portuguese"),
)

/** The user's settings. Each change is written to the Store at once. */
@Composable
fun SettingsScreen(store: Store, onBack: () -> Unit) {
    // These are read from the Store only when the screen first enters composition. The rows draw
    // from these copies, so every handler updates the copy as well as the Store; otherwise the
    // switch would not move until the screen was opened again.
    var voiceCallouts by remember { mutableStateOf(store.voiceCallouts) }
    var voiceLanguage by remember { mutableStateOf(store.voiceLanguage) }
    var volumeButtons by remember { mutableStateOf(store.volumeButtons) }
    var volumeUp by remember { mutableStateOf(store.volumeUp) }
    var boardFocus by remember { mutableStateOf(store.boardFocus) }
    var pocketMode by remember { mutableStateOf(store.pocketMode) }

    // The outer Column fills the screen. The inner one takes the height left under the TopBar
    // through weight(1f) and scrolls inside it, and navigationBarsPadding keeps its last rows
    // clear of the system navigation bar.
    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Settings", onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Voice", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                SwitchRow(
                    "Voice callouts",
                    "Lap times, gaps and places spoken during a session",
                    voiceCallouts,
                ) {
                    // Both writes are needed: the first redraws the switch, and the second keeps
                    // the value for the next run of the app.
                    voiceCallouts = it
                    store.voiceCallouts = it
                }
            }
            Text("Callout language", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                for ((key, title, subtitle) in VOICE_LANGUAGES) {
                    // A row is marked when its key equals the stored language, so a stored value
                    // outside these three keys leaves no row marked.
                    Choice(title, subtitle, voiceLanguage == key) {
                        voiceLanguage = key
                        store.voiceLanguage = key
                    }
                }
            }

            Text("Volume buttons", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                SwitchRow(
                    "Use the volume buttons",
                    "During a session with the phone on a holder: volume down changes the lap " +
                        "mode, volume up does what you pick below",
                    volumeButtons,
                ) {
                    volumeButtons = it
                    store.volumeButtons = it
                }
            }
            Text("Volume up", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                for (choice in VOLUME_UP_CHOICES) {
                    // A choice with no entry in VOLUME_UP_LABELS still gets a row, with its key as
                    // the title and an empty subtitle; a key "mute" would show as "mute".
                    val (title, subtitle) = VOLUME_UP_LABELS[choice] ?: (choice to "")
                    Choice(title, subtitle, volumeUp == choice) {
                        volumeUp = choice
                        store.volumeUp = choice
                    }
                }
            }

            Text("Board", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                SwitchRow(
                    "Focus corner",
                    "Shows the corner where you lose the most time on the board",
                    boardFocus,
                ) {
                    boardFocus = it
                    store.boardFocus = it
                }
                SwitchRow(
                    "Pocket mode",
                    "Start with the phone in a pocket: voice callouts tell you your place and gaps",
                    pocketMode,
                ) {
                    // StartScreen reads this value as the default for where the phone sits, and
                    // writes its own pick back here when a session starts.
                    pocketMode = it
                    store.pocketMode = it
                }
            }
        }
    }
}

/** A setting that is on or off: the whole row toggles it. */
@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row passes !checked and the Switch passes its own toggled value, so a tap on either one
    // flips the setting once.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the two texts all the width the Spacer and Switch leave, which pushes
        // the Switch to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
            Text(subtitle, style = smallStyle)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
