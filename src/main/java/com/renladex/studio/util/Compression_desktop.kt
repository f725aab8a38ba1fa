/*
 * Turns a payload that may be gzip-compressed base64, either bare or wrapped in a JSON object
 * flagged compressed, back into plain text; if decoding fails, the input comes back unchanged.
 */
package com.renladex.studio.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream

private const val GZIP_B64_PREFIX = "H4sIA" // base64 of gzip's 1f 8b 08 ... header

private val laxJson = Json { ignoreUnknownKeys = true; isLenient = true }

fun maybeDecompress(payload: String): String {
    // If the gunzip fails, the original payload is returned instead of null.
    if (payload.startsWith(GZIP_B64_PREFIX)) return gunzipBase64(payload) ?: payload

    if (payload.length > 2 && payload[0] == '{') {
        val obj = runCatching { laxJson.parseToJsonElement(payload).jsonObject }.getOrNull()
        if (obj != null) {
            // A missing or non-boolean flag counts as false, so ordinary JSON passes through
            // untouched.
            val compressed = obj["compressed"]?.jsonPrimitive
                ?.let { runCatching { it.boolean }.getOrNull() } ?: false
            if (compressed) {
                val blob = obj["data"]?.jsonPrimitive?.contentOrNull
                if (!blob.isNullOrBlank()) return gunzipBase64(blob) ?: payload
            }
        }
    }

    return payload
}

/**
 * Returns null for bad base64, a non-gzip stream or truncated data, since runCatching catches
 * every exception.
 */
fun gunzipBase64(base64: String): String? = runCatching {
    val raw = Base64.getDecoder().decode(base64)
    GZIPInputStream(ByteArrayInputStream(raw)).use { it.readBytes().toString(Charsets.UTF_8) }
}.getOrNull()
