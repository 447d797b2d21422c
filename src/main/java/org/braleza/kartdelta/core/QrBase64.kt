package org.braleza.kartdelta.core

import kotlin.io.encoding.Base64

/** URL-safe Base64 without padding; padding is optional when decoding. */
@OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
internal object QrBase64 {
    /**
     * Encoding omits '=' padding; decoding accepts text with or without it.
     */
    private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
    fun encode(bytes: ByteArray) = b64.encode(bytes)
    fun decode(text: String) = b64.decode(text)
}
