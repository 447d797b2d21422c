package org.braleza.kartdelta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.Store

@Composable
private fun KartRow(store: Store, meta: SessionMeta, onSaved: () -> Unit) {
    val context = LocalContext.current
    // Keyed on meta.id, so the draft resets when the row shows another session and survives
    // recreation otherwise. Starts from the stored number, or empty when null.
    var number by rememberSaveable(meta.id) { mutableStateOf(meta.kartNumber.orEmpty()) }
    // Opens in view mode for each session.
    var editing by rememberSaveable(meta.id) { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (editing) {
            OutlinedTextField(
                number,
                // Kart numbers keep only letters and digits, at most 6 of them.
                { number = it.filter(Character::isLetterOrDigit).take(6) },
                label = { Text("Kart #") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.width(170.dp),
            )
            // Re-reads the stored session so the copy keeps any fields changed since meta was
            // loaded, falling back to meta if none is stored. A blank number is saved as null,
            // which clears it.
            SecondaryButton("Save", onClick = {
                store.saveSession((store.session(meta.id) ?: meta).copy(kartNumber = number.ifBlank { null }))
                editing = false
                onSaved()
            })
        } else {
            Text(if (number.isBlank()) "No kart number" else "Kart $number", style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
            SecondaryButton(if (number.isBlank()) "Add kart" else "Change", onClick = { editing = true })
        }
    }
}
