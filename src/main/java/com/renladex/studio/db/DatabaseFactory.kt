/*
 * Each call opens a fresh driver through DriverFactory.create and wraps it in RenlaDexDb.
 */
package com.renladex.studio.db

fun renlaDexDatabase(driverFactory: DriverFactory): RenlaDexDb = RenlaDexDb(driverFactory.create())
