/*
 * Lists the selectable servers; each entry pairs a display label with an API base URL and an
 * overlay base URL.
 */
package com.renladex.studio.api

enum class ServerEnvironment(
    val label: String,
    val apiBaseUrl: String,
    val overlayBaseUrl: String,
) {
    Production("Production", "https://api.scorecast.example/api", "https://o2.scorecast.example"),
    Local("Local Dev", "http://192.168.1.253:16016/api", "http://192.168.1.253:16013"),
}
