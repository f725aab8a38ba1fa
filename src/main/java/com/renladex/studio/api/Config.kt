/*
 * Holds client identification header names and their values as compile-time constants, plus two
 * signature strings.
 */
package com.renladex.studio.api

// ─── Private configuration ──────────────────────────────────────────────────

const val RENLADEX_CLIENT_HEADER   = "X-RenlaDex-Client"
const val RENLADEX_CLIENT_VALUE    = "renladex-studio"
const val RENLADEX_PLATFORM_HEADER = "platform"
const val RENLADEX_PLATFORM_VALUE  = "renladex-studio-desktop"
const val RENLADEX_PACKAGE_HEADER  = "package"
const val RENLADEX_VERSION_HEADER  = "version"
const val RENLADEX_PACKAGE         = "com.renladex.studio"
const val RENLADEX_STUDIO_VERSION  = "0.1.0"

/**
 * Declared const, so each reference inlines the literal into the calling code at compile time.
 */
const val SIGNATURE         = "YOUR_SIGNATURE_HERE"
const val OVERLAY_SIGNATURE = "YOUR_OVERLAY_SIGNATURE_HERE"
