package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState

/** Passes the current and the new password to onChangePassword and returns its answer. */
internal suspend fun accountFormsChangePassword(
    onChangePassword: suspend (String, String) -> Boolean,
    current: MutableState<String>,
    password: MutableState<String>,
): Boolean = onChangePassword(current.value, password.value)
