/*
 * Constant key strings, each distinct, that callers pass to the secure storage's store, retrieve
 * and remove methods to name one saved value.
 */
package com.renladex.studio.storage

/**
 * Keys for values kept in [SecureStorage].
 */
object SecureKeys {
    const val SANCTUM_TOKEN = "sanctum_token"
    const val USER_NAME = "user_name"
    const val USER_EMAIL = "user_email"
    const val USER_ID = "user_id"
    const val ENVIRONMENT = "environment"
    const val SELECTED_MATCH = "selected_match"
    const val WATERMARK_DISABLED = "watermark_disabled"
}
