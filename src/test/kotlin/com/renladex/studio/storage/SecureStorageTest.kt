/*
 * Runs SecureStorage's macOS branch by setting os.name to "Mac OS X": one value goes through
 * store, read, replace and remove. With os.name set to "Linux", store gives false and retrieve
 * gives null. Each run uses a key made unique by nanoTime, and os.name is restored after every
 * test.
 */
package com.renladex.studio.storage

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 21: the macOS branch on the `security` stand-in that surefire puts first on PATH. */
class SecureStorageTest {
    private val os = System.getProperty("os.name")
    private val key = "test-${System.nanoTime()}"

    @AfterEach
    fun restore() {
        System.setProperty("os.name", os)
    }

    @Test
    fun `a value is stored, read, replaced and removed in the keychain`() {
        System.setProperty("os.name", "Mac OS X")
        val storage = SecureStorage()
        // Quotes, an ampersand and a dash-led word check that the value goes through the keychain
        // as one piece and comes back unchanged.
        val match = """{"id":7,"name":"Final -w \"A\" & B"}"""

        assertNull(storage.retrieve(key))
        assertTrue(storage.store(key, match))
        assertEquals(match, storage.retrieve(key))
        assertTrue(storage.store(key, "second"))
        assertEquals("second", storage.retrieve(key))
        assertTrue(storage.remove(key))
        assertNull(storage.retrieve(key))
        // A missing item (exit 44) counts as removed.
        assertTrue(storage.remove(key))
    }

    @Test
    fun `other systems store nothing`() {
        System.setProperty("os.name", "Linux")
        val storage = SecureStorage()
        assertFalse(storage.store(key, "v"))
        assertNull(storage.retrieve(key))
    }
}
