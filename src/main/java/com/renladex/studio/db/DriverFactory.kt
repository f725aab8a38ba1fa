package com.renladex.studio.db

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.Properties

/**
 * SQLite driver for the desktop app. File lives in the platform app-data dir:
 * ~/Library/Application Support/RenlaDex Studio (macOS),
 * %APPDATA%\CrickPro Studio (Windows), or ~/.local/share/renladex-studio (Linux).
 */
class DriverFactory {
    fun create(): SqlDriver {
        val dir = appDataDir()
        dir.mkdirs()
        val file = File(dir, "recording_timeline.db")
        // SQLite enforces foreign keys only when they are switched on for the connection.
        val props = Properties().apply { put("foreign_keys", "true") }
        val driver = JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}", props)
        RenlaDexDb.Schema.create(driver)
        // WAL lets readers keep going while a writer commits. The mode is stored in the database
        // file.
        driver.execute(null, "PRAGMA journal_mode = WAL;", 0)
        // In WAL mode, NORMAL syncs less often. A power loss may drop the latest commits but does
        // not corrupt the file.
        driver.execute(null, "PRAGMA synchronous = NORMAL;", 0)
        // A locked database is retried for up to 2500 ms before the call fails as busy.
        driver.execute(null, "PRAGMA busy_timeout = 2500;", 0)
        return driver
    }

    private fun appDataDir(): File {
        val os = System.getProperty("os.name", "").lowercase()
        val home = System.getProperty("user.home", "")
        return when {
            // When user.home is missing, home is empty and this resolves to /Library/Application
            // Support/RenlaDex Studio.
            os.contains("mac") -> File("$home/Library/Application Support/RenlaDex Studio")
            os.contains("windows") -> {
                // This fallback applies only when APPDATA is unset.
                val appData = System.getenv("APPDATA") ?: "$home/AppData/Roaming"
                File("$appData/RenlaDex Studio")
            }
            else -> File("$home/.local/share/renladex-studio")
        }
    }
}
