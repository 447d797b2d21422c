/*
 * Builds the account screen around one KdApi and a set of remembered state holders, showing the
 * name, email, web code, Pro and delete sections according to whether the phone is registered and
 * whether a profile has loaded. Every service action goes through act, which runs one at a time,
 * clears the note first and turns busy off when it ends. Results land in profile, registered and
 * note, which the sections read on the next composition. The profile is fetched once on entry for
 * a registered phone, and form fields are cleared only after a call reports success.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Profile
import org.braleza.kartdelta.session.Store

/**
 * This phone on the room service: register it under the driver's name, rename it, an email
 * account (create, log in, change password, sign out), a web code, a Pro code and deleting
 * everything.
 */
@Composable
fun AccountScreen(store: Store, onBack: () -> Unit) {
    // Kept across recompositions, so every button talks to the same KdApi. The registered value
    // below is a state copy of api.registered that is refreshed by hand after each call that can
    // change it, because the screen only redraws on state changes.
    val api = remember { KdApi(store) }
    val scope = rememberCoroutineScope()

    // Null until me() answers or a call returns a profile; the profile card, the Pro section and
    // the Save name check all read it.
    val profile = remember { mutableStateOf<Profile?>(null) }
    val registered = remember { mutableStateOf(api.registered) }
    val note = remember { mutableStateOf<String?>(null) }
    // True while an act block runs; buttons read it to disable themselves, and act reads it to
    // drop extra taps.
    var busy by remember { mutableStateOf(false) }
    // Only the name is saveable, so it survives activity recreation; typed email, passwords and
    // codes start empty again.
    var name by rememberSaveable { mutableStateOf(store.driverName) }
    val mail = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val webCode = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    val redeemCode = remember { mutableStateOf("") }

    // A registered phone shows its profile as the service has it.
    LaunchedEffect(Unit) {
        // An unregistered phone has no identity to fetch, so nothing is asked and profile stays
        // null.
        if (!api.registered) return@LaunchedEffect
        io { api.me() }
            .onSuccess { profile.value = it }
            // A rejected identity is cleared by KdApi, so the register section comes back.
            .onFailure { note.value = it.friendly(); registered.value = api.registered }
    }

    // One call at a time; the note is cleared as each one starts.
    fun act(block: suspend () -> Unit) {
        // busy is checked and set on the tapping thread before the coroutine starts, so a second
        // tap in the same frame returns here.
        if (busy) return
        busy = true
        note.value = null
        scope.launch {
            // finally clears busy even when block throws or the scope is cancelled, so a failed
            // call never leaves the buttons disabled.
            try {
                block()
            } finally {
                busy = false
            }
        }
    }

    // Each of these lambdas sets the note itself and returns isSuccess, so the form code can clear
    // password fields only after a success and leave them in place for a retry.
    val onCreate: suspend (String, String) -> Boolean = { m, p ->
        io { api.createAccount(m, p) }
            .onSuccess { profile.value = it; note.value = "Account created." }
            .onFailure { note.value = it.friendly() }
            .isSuccess
    }
    val onLogIn: suspend (String, String) -> Boolean = { m, p ->
        io { api.logIn(m, p) }
            .onSuccess {
                // Log in is offered to an unregistered phone too, so registered is set here to
                // reveal the web code, Pro and delete sections.
                profile.value = it
                registered.value = true
                // Logging in takes the account's name.
                name = store.driverName
                note.value = "Logged in."
            }
            .onFailure { note.value = it.friendly() }
            .isSuccess
    }
    val onChangePassword: suspend (String, String) -> Boolean = { c, p ->
        io { api.changePassword(c, p) }
            .onSuccess { note.value = "Password changed." }
            .onFailure { note.value = it.friendly() }
            .isSuccess
    }
    // Sign-out changes no state here on success; the Sign out button's handler clears profile,
    // registered and the web code.
    val onSignOut: suspend () -> Boolean = {
        io { api.signOut() }.onFailure { note.value = it.friendly() }.isSuccess
    }

    // The note sits outside the scrolling column, so it stays in view whichever section set it.
    Column(Modifier.fillMaxSize().background(Kd.concrete)) {
        TopBar("Account", onBack)
        note.value?.let {
            Text(
                it,
                Modifier.fillMaxWidth().background(Kd.paper).padding(horizontal = 18.dp, vertical = 10.dp),
                style = bodyStyle,
            )
        }
        // weight(1f) gives the scrolling column the height left under the top bar and the note.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Read once per composition, so every section below judges by the same profile; p also
            // allows smart casts that the delegated profile.value does not.
            val p = profile.value

            // --- name and registration ---
            Text("Your name", style = headingStyle)
            // take(24) drops anything past 24 characters, pasted text included.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(24) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Your name") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )
            if (name.isBlank()) Text("Set your name first.", style = smallStyle)
            if (!registered.value) {
                Text(
                    "Register this phone under your name to use race rooms, leagues and public laps.",
                    style = smallStyle,
                )
                // Needs a non-blank name; the name is written to the store before the register
                // call, so it is kept even if registering fails.
                PrimaryButton(
                    if (busy) "Registering…" else "Register this phone",
                    Modifier.fillMaxWidth(),
                    enabled = !busy && name.isNotBlank(),
                ) {
                    act {
                        store.driverName = name
                        accountSectionRegister(api, store, profile, registered, note)
                    }
                }
            } else {
                // Enabled only when the trimmed name differs from the profile's: with profile name
                // "Ana", typing "Ana " leaves it disabled, while a null profile enables any
                // non-blank name.
                PrimaryButton(
                    "Save name",
                    Modifier.fillMaxWidth(),
                    enabled = !busy && name.isNotBlank() && name.trim() != p?.name,
                ) {
                    act {
                        store.driverName = name
                        io { api.rename(store.driverName) }
                            .onSuccess { profile.value = it; note.value = "Name saved." }
                            .onFailure { note.value = it.friendly() }
                    }
                }
            }

            // --- the profile ---
            if (registered.value && p != null) {
                // Shown only once the phone is registered and the profile has loaded.
                Column(
                    Modifier.fillMaxWidth().background(Kd.paper).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(p.name, style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
                    // A registered phone without an email account still has a profile, with a null
                    // email.
                    Text(p.email ?: "No email account", style = smallStyle)
                    // Pro is drawn in the flag colour and the free tier in steel.
                    Text(proWords(p), style = smallStyle.copy(color = if (p.pro) Kd.flag else Kd.steel))
                }
            }

            // --- email account ---
            Text("Email account", style = headingStyle)
            // Covers both a missing profile and a profile without email; in the else branch p is
            // therefore non-null, which the text there relies on.
            if (p?.email == null) {
                Text(
                    if (registered.value) {
                        "Create an account to log in on another phone, or log in to the one you have."
                    } else {
                        "Already have an account? Log in."
                    },
                    style = smallStyle,
                )
                MailPasswordFields(mail, password)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Blank email or empty password counts as unfilled; a password of only spaces
                    // counts as filled.
                    val filled = mail.value.isNotBlank() && password.value.isNotEmpty()
                    // Creating an account needs a registered phone, so an unregistered one only
                    // gets Log in.
                    if (registered.value) {
                        PrimaryButton("Create account", Modifier.weight(1f), enabled = !busy && filled) {
                            // Only the password is cleared on success; the email stays in its
                            // field.
                            act { if (accountFormsCreate(onCreate, mail, password)) password.value = "" }
                        }
                    }
                    // Log in has no enabled flag: it stays tappable while busy, act then drops the
                    // tap, and with empty fields it only sets a note.
                    SecondaryButton("Log in", Modifier.weight(1f)) {
                        if (!filled) note.value = "Type your email and password."
                        else act { if (accountFormsLogIn(onLogIn, mail, password)) password.value = "" }
                    }
                }
            } else {
                Text("Logged in as ${p.email}.", style = bodyStyle)
                OutlinedTextField(
                    value = currentPassword.value,
                    onValueChange = { currentPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Current password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // Both fields are cleared only when the change succeeds, so a wrong current
                // password can be corrected without retyping the new one.
                PrimaryButton(
                    "Change password",
                    Modifier.fillMaxWidth(),
                    enabled = !busy && currentPassword.value.isNotEmpty() && newPassword.value.isNotEmpty(),
                ) {
                    act {
                        if (accountFormsChangePassword(onChangePassword, currentPassword, newPassword)) {
                            currentPassword.value = ""
                            newPassword.value = ""
                        }
                    }
                }
                // On success the screen drops back to the unregistered layout; the name and the
                // typed email are left as they were.
                SecondaryButton("Sign out", Modifier.fillMaxWidth()) {
                    act {
                        if (accountFormsSignOut(onSignOut)) {
                            profile.value = null
                            registered.value = false
                            webCode.value = ""
                            note.value = "Signed out."
                        }
                    }
                }
            }

            // The web code, Pro and delete sections need a registered phone.
            if (registered.value) {
                // --- web code ---
                Text("Web code", style = headingStyle)
                Text("A short view-only code to follow your live session on the web.", style = smallStyle)
                // Empty until a code is fetched; sign-out and a delete that unregisters clear it
                // again.
                if (webCode.value.isNotEmpty()) {
                    Text(webCode.value, style = digits(40, color = Kd.flag))
                }
                SecondaryButton("Get a web code", Modifier.fillMaxWidth()) {
                    act { accountSectionWebCode(api, webCode, note) }
                }

                // --- Pro ---
                if (p != null) {
                    Text("Pro code", style = headingStyle)
                    // Codes are capped at 40 characters, and the keyboard offers capitals.
                    OutlinedTextField(
                        value = redeemCode.value,
                        onValueChange = { redeemCode.value = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    )
                    PrimaryButton(
                        "Redeem",
                        Modifier.fillMaxWidth(),
                        enabled = !busy && redeemCode.value.isNotBlank(),
                    ) {
                        act {
                            // AccountRedeemAction keeps a profile that is never null; it is
                            // handed this one and its answer is copied back.
                            val held = mutableStateOf(p)
                            AccountRedeemAction(api, redeemCode, held, note).run()
                            profile.value = held.value
                        }
                    }
                }

                // --- delete ---
                Text("Delete my data", style = headingStyle)
                // Two steps: the first tap only shows the warning and the confirm row, and no call
                // is made.
                if (!confirmDelete.value) {
                    SecondaryButton("Delete my data", Modifier.fillMaxWidth(), color = Kd.loss) {
                        confirmDelete.value = true
                    }
                } else {
                    Text(
                        "This deletes your account, your public laps and your place in leagues, " +
                            "and forgets the rooms on this phone. It can't be undone.",
                        style = bodyStyle,
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Hides the warning again without calling the service.
                        SecondaryButton("Keep it", Modifier.weight(1f)) { confirmDelete.value = false }
                        SecondaryButton("Yes, delete", Modifier.weight(1f), color = Kd.loss) {
                            act {
                                accountSectionDeleteMe(api, store, profile, confirmDelete, note)
                                // registered is re-read from api because accountSectionDeleteMe is
                                // not handed that state; the web code is cleared only when the
                                // phone is no longer registered.
                                registered.value = api.registered
                                if (!registered.value) webCode.value = ""
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The email and password fields of the create and log-in forms. */
@Composable
private fun MailPasswordFields(mail: MutableState<String>, password: MutableState<String>) {
    // Trimming on each keystroke means no space can be typed at all, not even inside the text.
    OutlinedTextField(
        value = mail.value,
        onValueChange = { mail.value = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    // The password is kept exactly as typed, spaces included.
    OutlinedTextField(
        value = password.value,
        onValueChange = { password.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Password") },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/** "Pro until 3 Mar 2027", "Pro" without an end, or "Free". */
private fun proWords(p: Profile): String = when {
    // A free profile reads Free even if proUntil is set.
    !p.pro -> "Free"
    // proUntil is read as epoch milliseconds and printed in the device's time zone; Locale.US
    // keeps the month abbreviations in English on every device.
    p.proUntil != null -> "Pro until " + SimpleDateFormat("d MMM yyyy", Locale.US).format(Date(p.proUntil))
    else -> "Pro"
}
