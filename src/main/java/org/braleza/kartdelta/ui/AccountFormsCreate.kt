package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState

/** Passes the entered mail and password to onCreate and returns its answer. */
internal suspend fun accountFormsCreate(
    onCreate: suspend (String, String) -> Boolean,
    mail: MutableState<String>,
    password: MutableState<String>,
): Boolean = onCreate(mail.value, password.value)
