package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState

/** Passes the entered mail and password to onLogIn and returns its answer. */
internal suspend fun accountFormsLogIn(
    onLogIn: suspend (String, String) -> Boolean,
    mail: MutableState<String>,
    password: MutableState<String>,
): Boolean = onLogIn(mail.value, password.value)
