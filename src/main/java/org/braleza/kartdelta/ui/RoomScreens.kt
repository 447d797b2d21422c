package org.braleza.kartdelta.ui

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.session.ApiException

// Player slot colours, in slot order.
private val SLOT_COLORS = listOf(
    0xFF257DE0, 0xFFF47230, 0xFF00B894, 0xFFF2A600,
    0xFFEE7FAC, 0xFF008A17, 0xFF6A4CE2, 0xFFEC4647,
).map { Color(it) }

/** Pull the 6-char code out of a pasted `https://kartdelta.app/j/CODE` link or a bare code. */
fun roomCodeFrom(text: String): String? {
    val t = text.trim()
    Regex("""^https://kartdelta\.app/j/([A-Za-z2-9]{6})/?$""").find(t)
        ?.let { return it.groupValues[1].uppercase() }
    val code = t.uppercase()
    // A bare code must be six characters from A–Z without I, L and O, or digits 2–9, after
    // uppercasing. Anything else, including blank input, gives null.
    return code.takeIf { Regex("""^[A-HJKMNP-Z2-9]{6}$""").matches(it) }
}

/** Runs [block] on the IO dispatcher, capturing any exception in the result. */
private suspend fun <T> io(block: () -> T): Result<T> =
    withContext(Dispatchers.IO) { runCatching { block() } }

/**
 * Only ApiException messages reach the user. Any other error, or a null message, shows the generic
 * text.
 */
fun Throwable.friendly(): String =
    (this as? ApiException)?.message ?: "Something went wrong. Try again."
