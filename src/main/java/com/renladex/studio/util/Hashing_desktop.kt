/*
 * Gives the SHA-256 digest of a string's UTF-8 bytes as 44-character base64.
 */
package com.renladex.studio.util

import java.security.MessageDigest
import java.util.Base64

fun sha256Base64(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(input.toByteArray(Charsets.UTF_8))
    return Base64.getEncoder().encodeToString(digest)
}
