package com.renladex.studio.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.renladex.studio.db.RenlaDexDb

import kotlin.reflect.KClass

/**
 * Always the one shared Schema object.
 */
internal val KClass<RenlaDexDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = RenlaDexDbImpl.Schema

/**
 * Builds a new instance on every call.
 */
internal fun KClass<RenlaDexDb>.newInstance(driver: SqlDriver): RenlaDexDb = RenlaDexDbImpl(driver)
