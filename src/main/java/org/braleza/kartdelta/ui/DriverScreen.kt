/*
 * Edits the driver's name and stored profile on one screen. Fields are seeded once from Store and
 * DriverStore, held in saveable state while the user types, and written together only when Save is
 * tapped. The photo takes a separate path: picking or removing it writes the file at once, then
 * bumps a version counter that reruns the decode into the preview bitmap. Helmet swatches cycle
 * through a fixed palette on each tap. Leaving through the top bar calls onDone without saving, so
 * of all the edits only a photo change is kept.
 */
package org.braleza.kartdelta.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.DriverProfile
import org.braleza.kartdelta.session.DriverStore
import org.braleza.kartdelta.session.Store

/** The colours a helmet swatch cycles through, ARGB. */
private val HELMET_COLORS = listOf(
    0xFFFFD60AL, 0xFF000000L, 0xFFFFFFFFL, 0xFFFF3B30L,
    0xFF257DE0L, 0xFF00B894L, 0xFFF47230L, 0xFF6A4CE2L,
)

/** The colour after [argb] in [HELMET_COLORS]; one not in the list goes to the first. */
private fun nextHelmetColor(argb: Long): Long =
    HELMET_COLORS[(HELMET_COLORS.indexOf(argb) + 1) % HELMET_COLORS.size]

/**
 * The driver's name and profile: helmet colours, photo, blood type, weight, emergency contact
 * and favourite track. Save writes them and calls [onDone]; the photo is written as soon as it
 * is picked or removed, as DriverStore keeps it in its own file.
 */
@Composable
fun DriverScreen(store: Store, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition; later saves do not refresh these seeds while
    // the screen stays up.
    val saved = remember { DriverStore.profile(context) }
    // The track list is likewise read once and feeds the favourite-track choices.
    val tracks = remember { store.tracks() }

    // These fields are saveable, so edits survive activity recreation until Save is tapped or the
    // screen is left.
    var name by rememberSaveable { mutableStateOf(store.driverName) }
    // Always three swatches, filled from the defaults if the stored list is short.
    var helmet by rememberSaveable {
        // Stored colours come first and the defaults fill the rest: one stored colour X with
        // defaults D1, D2, D3 gives X, D1, D2. Stored colours past the third are dropped.
        mutableStateOf((saved.helmet + DriverProfile().helmet).take(3))
    }
    var bloodType by rememberSaveable { mutableStateOf(saved.bloodType) }
    // Weight is edited as text; a missing weight shows as an empty field.
    var weight by rememberSaveable { mutableStateOf(saved.weightKg?.toString() ?: "") }
    var emergencyName by rememberSaveable { mutableStateOf(saved.emergencyName) }
    var emergencyPhone by rememberSaveable { mutableStateOf(saved.emergencyPhone) }
    var favoriteTrackId by rememberSaveable { mutableStateOf(saved.favoriteTrackId) }

    // Bumped whenever the photo file changes, so it is read again.
    var photoVersion by remember { mutableStateOf(0) }
    // The bitmap lives only in memory and is rebuilt from the file after recreation.
    var photo by remember { mutableStateOf<ImageBitmap?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    // Runs on entry and again on every photoVersion change. A missing or undecodable file, or any
    // failure inside io, leaves the preview empty.
    LaunchedEffect(photoVersion) {
        photo = io {
            val file = DriverStore.photoFile(context)
            if (file.exists()) BitmapFactory.decodeFile(file.path)?.asImageBitmap() else null
        }.getOrNull()
    }
    // GetContent hands back null when the picker is dismissed, and nothing happens then.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // A call that fails with an exception counts the same as setPhoto returning false.
            val ok = io { DriverStore.setPhoto(context, uri) }.getOrDefault(false)
            note = if (ok) null else "That picture could not be read."
            // Bumped even on failure, so the preview shows whatever the photo file now holds.
            photoVersion++
        }
    }

    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Driver", onDone)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(24) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )

            Text("Photo", style = headingStyle)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(96.dp).background(Kd.paper).border(1.dp, Kd.rule),
                    contentAlignment = Alignment.Center,
                ) {
                    val image = photo
                    if (image != null) {
                        // Crop fills the square box and cuts off what overflows, so a picture of
                        // any aspect ratio fits.
                        Image(image, "Driver photo", Modifier.size(96.dp), contentScale = ContentScale.Crop)
                    } else {
                        Text("No photo", style = smallStyle)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(if (photo == null) "Pick a photo" else "Change photo") {
                        // The picker is filtered to image MIME types.
                        pickPhoto.launch("image/*")
                    }
                    if (photo != null) {
                        SecondaryButton("Remove photo", color = Kd.loss) {
                            // The version is bumped after removal, so the effect reruns and finds
                            // no file.
                            scope.launch {
                                io { DriverStore.removePhoto(context) }
                                photoVersion++
                            }
                        }
                    }
                }
            }
            // Only a successful pick clears this note; removing the photo leaves it.
            note?.let { Text(it, style = bodyStyle.copy(color = Kd.loss)) }

            Text("Helmet", style = headingStyle)
            Text("Tap a colour to change it.", style = smallStyle)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                helmet.forEachIndexed { i, argb ->
                    Column(
                        Modifier
                            .clickable {
                                // A changed copy of the list is assigned, so the state sees a new
                                // value and the row redraws. A tap on a swatch at one palette
                                // entry moves it to the next, and the last entry wraps to the
                                // first.
                                helmet = helmet.toMutableList().also { it[i] = nextHelmetColor(argb) }
                            }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .background(Color(argb.toInt()), CircleShape)
                                .border(1.5.dp, Kd.steel, CircleShape),
                        )
                        Text("Colour ${i + 1}", style = smallStyle)
                    }
                }
            }

            Text("Medical", style = headingStyle)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = bloodType,
                    onValueChange = { bloodType = it.uppercase().take(3) },
                    modifier = Modifier.width(140.dp),
                    label = { Text("Blood type") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                OutlinedTextField(
                    value = weight,
                    onValueChange = { weight = it.filter(Char::isDigit).take(3) },
                    modifier = Modifier.width(140.dp),
                    label = { Text("Weight (kg)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }

            Text("Emergency contact", style = headingStyle)
            OutlinedTextField(
                value = emergencyName,
                onValueChange = { emergencyName = it.take(40) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )
            OutlinedTextField(
                value = emergencyPhone,
                onValueChange = { emergencyPhone = it.take(24) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phone") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )

            Text("Favourite track", style = headingStyle)
            Column(Modifier.fillMaxWidth().background(Kd.paper)) {
                // None maps to a null id; each track row below stores that track's id and shows
                // how many splits it has.
                Choice("None", "No favourite track", favoriteTrackId == null) { favoriteTrackId = null }
                for (t in tracks) {
                    Choice(t.name, "${t.splits.size} splits", favoriteTrackId == t.id) { favoriteTrackId = t.id }
                }
            }

            PrimaryButton("Save", Modifier.fillMaxWidth()) {
                // The name goes to Store and the rest to DriverStore; text fields are trimmed, and
                // an empty or zero weight is saved as null.
                store.driverName = name
                DriverStore.save(
                    context,
                    DriverProfile(
                        helmet = helmet,
                        bloodType = bloodType.trim(),
                        weightKg = weight.toIntOrNull()?.takeIf { it > 0 },
                        emergencyName = emergencyName.trim(),
                        emergencyPhone = emergencyPhone.trim(),
                        favoriteTrackId = favoriteTrackId,
                    ),
                )
                // Called only after both writes have been made.
                onDone()
            }
        }
    }
}
