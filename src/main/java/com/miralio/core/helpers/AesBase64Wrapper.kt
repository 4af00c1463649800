package com.miralio.core.helpers

import android.util.Base64

/**
 * On malformed input Base64.decode throws IllegalArgumentException instead of returning text.
 */
object AesBase64Wrapper {

    /**
     * Decodes Base64 text to a UTF-8 string. An empty input gives an empty string.
     */
    fun decodeBase64(input: String): String =
        String(Base64.decode(input, Base64.DEFAULT), Charsets.UTF_8)
}
