package com.renladex.studio.storage

/** Keychain service identifier. */
const val SECURE_STORAGE_SERVICE = "com.renladex.studio"
